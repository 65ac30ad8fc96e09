/*
 * Removes dialog 3 of the owning Podcast39792 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev413647.app1067517;

import android.widget.Toast;

final class Podcast39792$18 implements Runnable {
    final Podcast39792 this$0;
	
	Podcast39792$18(Podcast39792 podcast)
	{
		this$0 = podcast;
	}

	@Override
	public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();        	
	}
}
