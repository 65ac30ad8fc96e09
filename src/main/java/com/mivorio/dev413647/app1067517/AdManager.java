package com.mivorio.dev413647.app1067517;

import android.app.Activity;

/**
 * Stand-in for the app's ad service: there is no ad service here, so no ad is shown, banner layouts
 * stay empty and an action waiting on an interstitial runs at once.
 */
public final class AdManager {
    private AdManager() {
    }

    /** A screen stopped; with no ads there is nothing to pause or release. */
    public static void onActivityStopped(Activity activity) {
    }
}
