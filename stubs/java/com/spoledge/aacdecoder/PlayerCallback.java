// Stand-in for the AAC decoder library (com.spoledge.aacdecoder, AdsWizz flavour), written for this project from its callers; not the vendor's code.
package com.spoledge.aacdecoder;

public interface PlayerCallback {

	void playerStarted();

	void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	void playerStopped(int perf);

	void playerException(Throwable t);
}
