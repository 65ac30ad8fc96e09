/*
 * Fills the owning Podcast39791's track-info fields for one item using only its title and
 * description, and sets artist, album, year and shoutcast to empty strings. It first removes
 * dialog 3 and starts playback, then saves the fields and shows dialog 2.
 */
package com.mivorio.dev413647.app1067517;

final class ShowTrackInfoRunnable implements Runnable
{
    final AudioItem item;
    final Podcast39791 podcast;

    ShowTrackInfoRunnable(Podcast39791 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.restorePounds();
        podcast.playAudio();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.saveTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
