package com.mivorio.dev413647.app1067517;

/**
 * How an episode is played when the user asks for it: streamed from its uri, or downloaded first and
 * played once the download is done. Stored under DEFAULT_PLAY_MODE by its name.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
