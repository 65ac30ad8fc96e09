/*
 * Removes dialog 3 and shows a toast from the string resource unable_to_get_track_info.
 */
package com.mivorio.dev413647.app1067517;

import android.widget.Toast;

final class Podcast39793$18 implements Runnable {
	final Podcast39793 podcast;

	Podcast39793$18(Podcast39793 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
