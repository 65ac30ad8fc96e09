/*
 * When track info arrives, closes dialog 3, fills the Podcast39795 track fields from the item and
 * the info, marks the info as shown and opens dialog 2.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39795$16
  implements AudioInfoCallback
{
  final Podcast39795 podcast;
  final AudioItem item;

  Podcast39795$16(Podcast39795 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    Podcast39795.access$3800(this.podcast);
    this.podcast.trackTitle = this.item.title;

    // A null trackInfo blanks artist, album and year, so no values from an earlier track remain.
    if (trackInfo != null)
    {
      this.podcast.trackArtist = trackInfo.artist;
      this.podcast.trackAlbum = trackInfo.album;
      this.podcast.trackYear = trackInfo.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }

    this.podcast.trackComment = "";
    this.podcast.trackPath = this.item.path;
    Podcast39795.access$3600(this.podcast);
    this.podcast.trackInfoShown = true;
    Podcast39795.access$4000(this.podcast);
    this.podcast.showDialog(2);
  }
}
