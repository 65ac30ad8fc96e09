package com.mivorio.dev413647.app1067517;

/**
 * The answer to the bad-page dialog (MivorioActivity.showBadHtmlDialog): which is the button that
 * was pressed, DialogInterface.BUTTON_POSITIVE (show the track info anyway) or BUTTON_NEGATIVE
 * (ignore the page).
 */
public interface BadHtmlDialog {
    void onDialogClicked(int which);
}
