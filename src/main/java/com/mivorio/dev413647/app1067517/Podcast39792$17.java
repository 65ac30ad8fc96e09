package com.mivorio.dev413647.app1067517;

final class Podcast39792$17 implements Runnable {
    final Podcast39792 this$0;
    final AudioItem item;
	
	Podcast39792$17(Podcast39792 podcast, AudioItem audioitem)
	{
		this$0 = podcast;
		item = audioitem;
	}

	/**
	 * Fallback that opens dialog 2 with only the item's title and description. The dialog is
	 * prepared after the fields are filled and the views refreshed, as in Podcast39792$16.
	 */
	@Override
	public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = ""; 
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
	}
}
