/*
 * Fills the activity's track fields from the audio item and the returned track info, then
 * refreshes them and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39793$16 implements AudioInfoCallback {
	final Podcast39793 podcast;
	final AudioItem audioItem;

	Podcast39793$16(Podcast39793 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		Podcast39793.clearTrackInfo(this.podcast);
		this.podcast.trackTitle = this.audioItem.title;
		// With a null result the dialog still opens, with artist, album and year set to empty
		// strings and only the title and description filled.
		if (trackInfo != null) {
			this.podcast.trackArtist = trackInfo.artist;
			this.podcast.trackAlbum = trackInfo.album;
			this.podcast.trackYear = trackInfo.year;
		} else {
			this.podcast.trackArtist = "";
			this.podcast.trackAlbum = "";
			this.podcast.trackYear = "";
		}
		this.podcast.trackShoutcast = "";
		this.podcast.trackDescription = this.audioItem.description;
		Podcast39793.refreshTrackInfo(this.podcast);
		this.podcast.showingTrackInfo = true;
		Podcast39793.prepareTrackInfoDialog(this.podcast);
		this.podcast.showDialog(2);
	}
}
