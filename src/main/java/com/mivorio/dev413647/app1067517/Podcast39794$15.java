/*
 * Passes stream info for the captured item to Podcast39794.access$2300, and on error code -3 or -1
 * stores the given HTML in outer.lastStatusHtml.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39794$15 implements FetchTrackInfoTask.AudioListenerCallback {
    final Podcast39794 outer;
    final AudioItem item;

    Podcast39794$15(Podcast39794 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        Podcast39794.access$2300(outer, item, streaminfo);
    }

    @Override
    public final void onError(String html, int i) {
        // Any other error code leaves lastStatusHtml unchanged.
        if (i == -3 || i == -1) {
            outer.lastStatusHtml = html;
        }
    }
}
