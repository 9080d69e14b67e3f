// Stand-in for the AAC decoder library (com.spoledge.aacdecoder, AdsWizz flavour), written for this project from its callers; not the vendor's code.
package com.spoledge.aacdecoder;

import java.util.Hashtable;

public class BufferReader {

	/** Called with the fields of each ICY metadata block of the stream (StreamTitle, StreamUrl...). */
	public interface OnMetadataListener {
		void onMetadataFound(Hashtable<String, String> metadata);
	}
}
