/*
 * Does the same dialog switch as Podcast39794$16 with a null result: artist, album, genre and
 * comment are left empty, and only the item's title and URL are filled in.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39794$17 implements Runnable {
    final Podcast39794 outer;
    final AudioItem item;

    Podcast39794$17(Podcast39794 podcast, AudioItem audioitem) {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast39794.access$3800(outer);
        outer.itemTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.itemUrl = item.url;
        Podcast39794.access$3600(outer);
        outer.showingTrackInfo = true;
        Podcast39794.access$4000(outer);
        outer.showDialog(2);
    }
}
