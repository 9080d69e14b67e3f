// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
package io.presage.formats;

import io.presage.params.AdParams;

public interface AdFormat {

	AdParams getParams();

	Object getValue(String key);

	ActionHandler getActionHandler();

	public interface ActionHandler {
		void handleAction(String action);
	}
}
