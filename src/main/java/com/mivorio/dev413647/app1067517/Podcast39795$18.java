/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.mivorio.dev413647.app1067517;

import android.widget.Toast;

final class Podcast39795$18
  implements Runnable
{
  final Podcast39795 podcast;

  Podcast39795$18(Podcast39795 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
