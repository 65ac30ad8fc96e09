/*
 * Fills the owning Podcast39792's track-info fields from the item and the fetched TrackInfo, then
 * removes dialog 3 and shows dialog 2. A null TrackInfo leaves artist, album and year empty, and
 * the shoutcast field is always cleared. The views are refreshed and the dialog prepared before
 * showDialog, so the dialog opens with the new values.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39792$16 implements AudioInfoCallback {
   final Podcast39792 this$0;
    final AudioItem item;
	
	Podcast39792$16(Podcast39792 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);

        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;        		
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";        		        		
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
	}
	
}
