/*
 * When track info cannot be fetched, removes dialog 3 on the owning Podcast39791 and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev413647.app1067517;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Podcast39791 podcast;

    TrackInfoErrorRunnable(Podcast39791 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
