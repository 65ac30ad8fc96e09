package com.mivorio.dev413647.app1067517;

/**
 * What the bad-page dialog shows: a live stream's status page came back as a web page (html) for
 * item. title and logo are the page's title and the address of its first image, when it has them.
 * ignoreButton offers the button that ignores the page; callback gets the button pressed, and
 * task, when set, is cancelled when the dialog is cancelled.
 */
public class BadHtmlDialogOptions {
    public TrackInfoTask task;
    public boolean ignoreButton;
    public String html;
    public AudioItem item;
    public String title;
    public String logo;
    public BadHtmlDialog callback;
}
