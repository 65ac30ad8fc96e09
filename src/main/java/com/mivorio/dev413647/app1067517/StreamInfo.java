package com.mivorio.dev413647.app1067517;

/**
 * What a track-info task found: the status line of a live stream's server (its 7.html page), or
 * the tags of a bundled or remote file. Nothing found is the shared empty() instance, which the
 * screens compare by identity.
 */
public class StreamInfo {

    /** The stream's status page answered, but with a page other than the status line. */
    public static final int ERROR_NOT_STATUS_LINE = -1;

    /** The stream's server answered the status page with an error status and a page. */
    public static final int ERROR_PAGE = -3;

    private static final StreamInfo EMPTY = new StreamInfo();

    // The status line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
    // BITRATE,SONGTITLE. A nonzero status means the stream is on air.
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;

    // The song playing now on a stream (the status line's SONGTITLE)
    public String current = "";

    // Tags of a file; for a page that is not a status line, title is the page's title and logo
    // the address of its first image.
    public String title = "";
    public String band = "";
    public String album = "";
    public String year = "";
    public String logo = "";

    // For a page that is not a status line: one of the ERROR_ codes and the page itself
    public int error;
    public String html;

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return current;
    }
}
