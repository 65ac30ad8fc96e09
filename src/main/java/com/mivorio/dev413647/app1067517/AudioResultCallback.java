/*
 * Passes one audio item's parse outcome to the owning Podcast39791. A result goes to audioResult
 * along with the item. An error only stores the returned HTML in lastBadHtml, and only for error
 * states -3 and -1.
 */
package com.mivorio.dev413647.app1067517;

final class AudioResultCallback implements AudioParser.AudioListenerCallback
{
    final AudioItem item;
    final Podcast39791 podcast;

    AudioResultCallback(Podcast39791 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        podcast.audioResult(item, result);
    }

    @Override
    public final void onError(String html, int errorState)
    {
        if ((errorState == -3) ||
            (errorState == -1))
        {
            podcast.lastBadHtml = html;
        }
    }
}
