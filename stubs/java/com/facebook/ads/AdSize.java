// Stand-in for the Facebook Audience Network ad library, written for this project from its callers; not the vendor's code.
package com.facebook.ads;

public enum AdSize {
	BANNER_320_50
}
