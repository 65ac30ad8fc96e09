package com.mivorio.dev413647.app1067517;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service: there is no ad service here, so no ad is shown, banner layouts
 * stay empty and an action waiting on an interstitial runs at once.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into layout; the layout stays empty. */
    public static void loadInto(Activity activity, LinearLayout layout) {
    }

    /** Would reset the ads when a screen comes back. */
    public static void reset() {
    }

    /** Would show an interstitial first; the action runs at once. */
    public static void showInterstitial(Activity activity, AdLoadAction action) {
        action.run();
    }

    /** A screen stopped; with no ads there is nothing to pause or release. */
    public static void onActivityStopped(Activity activity) {
    }
}
