// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
package io.presage.ads;

import android.os.Bundle;

import io.presage.formats.AdFormat;

public interface Ad2 {

	AdFormat getFormat();

	Bundle getData();

	void reportEvent(String event);

	void reportExit(String exit);
}
