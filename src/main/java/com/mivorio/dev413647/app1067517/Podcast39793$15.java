/*
 * Receives stream info for one audio item and passes it to Podcast39793.showTrackInfo; an error
 * only records its message, and only for codes -1 and -3.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39793$15 implements StreamInfoFetcher.AudioListenerCallback {
	final Podcast39793 podcast;
	final AudioItem audioItem;

	Podcast39793$15(Podcast39793 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Podcast39793.showTrackInfo(this.podcast, this.audioItem, streamInfo);
	}

	@Override
	public final void onError(String message, int code) {
		if ((code == -1) || (code == -3)) {
			this.podcast.lastErrorMessage = message;
		}
	}
}
