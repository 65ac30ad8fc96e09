/*
 * When track info arrives for the captured item, closes dialog 3, fills the outer screen's title,
 * URL and track fields, marks track info as shown and opens dialog 2.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39794$16 implements AudioInfoCallback {
    final Podcast39794 outer;
    final AudioItem item;

    Podcast39794$16(Podcast39794 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Podcast39794.access$3800(outer);
        outer.itemTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.itemUrl = item.url;
        Podcast39794.access$3600(outer);
        outer.showingTrackInfo = true;
        Podcast39794.access$4000(outer);
        outer.showDialog(2);
    }
}
