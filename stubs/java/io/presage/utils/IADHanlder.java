// Stand-in for the Presage (Ogury) ad library, written for this project from its callers; not the vendor's code.
package io.presage.utils;

public interface IADHanlder {

	void onAdFound();

	void onAdNotFound();
}
