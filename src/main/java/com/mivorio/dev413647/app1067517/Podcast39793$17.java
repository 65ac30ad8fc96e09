/*
 * Shows the track dialog with only the audio item's title and description, setting the artist,
 * album, year and shoutcast fields to empty strings. Dialog 3 is removed first, and dialog 2 is
 * shown last.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39793$17 implements Runnable {
	final Podcast39793 podcast;
	final AudioItem audioItem;

	Podcast39793$17(Podcast39793 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Podcast39793.clearTrackInfo(this.podcast);
		// As in the callback in Podcast39793$16, the dialog is prepared after the refresh.
		this.podcast.trackTitle = this.audioItem.title;
		this.podcast.trackArtist = "";
		this.podcast.trackAlbum = "";
		this.podcast.trackYear = "";
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.audioItem.description;
		Podcast39793.refreshTrackInfo(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast39793.prepareTrackInfoDialog(this.podcast);
		this.podcast.showDialog(2);
	}
}
