/*
 * Copies looked-up track info for one audio item into the owning Podcast39791. Title and
 * description always come from the item. Artist, album and year come from the info, or become
 * empty strings when it is null. Shoutcast is always cleared. After saving, it marks track info as
 * shown, starts playback and shows dialog 2, having first removed dialog 3.
 */
package com.mivorio.dev413647.app1067517;

final class TrackInfoCallback implements AudioInfoCallback
{
    final AudioItem item;
    final Podcast39791 podcast;

    TrackInfoCallback(Podcast39791 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(3);
        podcast.restorePounds();
        podcast.trackInfoTitle = item.title;
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        }
        else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;

        podcast.saveTrackInfo();
        podcast.showingTrackInfo = true;
        podcast.playAudio();
        podcast.showDialog(2);
    }
}
