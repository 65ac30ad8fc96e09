/*
 * Callback tied to one audio item: a successful fetch shows that item's track info on the owning
 * Podcast39792, and error code -3 or -1 stores the returned HTML there.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39792$15 implements AudioResultFetcher.AudioListenerCallback {
    final Podcast39792 this$0;
    final AudioItem item;
	
	Podcast39792$15(Podcast39792 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		item = audioitem;
	}

	@Override
	public final void onFetched(AudioResult result) {
		this$0.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = html;        	
        }
	}

}
