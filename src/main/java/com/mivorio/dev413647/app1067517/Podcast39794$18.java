/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev413647.app1067517;

import android.widget.Toast;

final class Podcast39794$18 implements Runnable {
    final Podcast39794 outer;

    Podcast39794$18(Podcast39794 podcast) {
        outer = podcast;
    }

   @Override
   public final void run() {
       outer.removeDialog(3);
       Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
