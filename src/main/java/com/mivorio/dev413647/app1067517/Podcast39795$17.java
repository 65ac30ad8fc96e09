/*
 * Runnable that closes dialog 3 and opens dialog 2 for the item, with only its title and path set.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39795$17
  implements Runnable
{
  final Podcast39795 podcast;
  final AudioItem item;

  Podcast39795$17(Podcast39795 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast39795.access$3800(this.podcast);
    this.podcast.trackTitle = this.item.title;
    // No track info is read here, so every tag field is cleared rather than kept from an earlier
    // track.
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackComment = "";
    this.podcast.trackPath = this.item.path;
    Podcast39795.access$3600(this.podcast);
    this.podcast.trackInfoShown = true;
    Podcast39795.access$4000(this.podcast);
    this.podcast.showDialog(2);
  }
}
