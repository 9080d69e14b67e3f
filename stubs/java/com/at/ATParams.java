// Stand-in for the AT Internet (Xiti) tagging library, written for this project from its callers; not the vendor's code.
package com.at;

public class ATParams {

	public enum BackgroundType { TASK }

	private String page;
	private String level2;

	public void setPage(String page) {
		this.page = page;
	}

	public void setLevel2(String level2) {
		this.level2 = level2;
	}

	/** Tags the hit with the site given to ATTag.init; without init the hit is dropped. */
	public void xt_sendTag() {
		ATTag tag = ATTag.getInstance();
		if (tag != null)
			ATTag.record("s=" + tag.siteId + "&s2=" + level2 + "&p=" + page);
	}

	public void xt_sendTag(BackgroundType type) {
		xt_sendTag();
	}
}
