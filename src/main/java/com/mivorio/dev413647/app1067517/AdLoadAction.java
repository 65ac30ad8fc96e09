package com.mivorio.dev413647.app1067517;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the app's ad service: the action that waits on an interstitial ad. No ad is shown;
 * AdManager runs the action at once, and it starts its intent.
 */
public class AdLoadAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public AdLoadAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
