/*
 * Audio request callback that records some error messages on the Podcast39795 and forwards each
 * result with its item.
 */
package com.mivorio.dev413647.app1067517;

final class Podcast39795$15
  implements AudioListener.AudioListenerCallback
{
  final Podcast39795 podcast;
  final AudioItem item;

  Podcast39795$15(Podcast39795 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other code leaves lastErrorMessage unchanged.
    if ((code == -3) || (code == -1))
      this.podcast.lastErrorMessage = message;
  }

  @Override
  public final void onResult(AudioResult result)
  {
    Podcast39795.access$2300(this.podcast, this.item, result);
  }
}
