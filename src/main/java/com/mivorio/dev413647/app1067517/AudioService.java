package com.mivorio.dev413647.app1067517;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist with MediaPlayer.
 */
public class AudioService extends Service {

    public enum PlaybackState {Playing, Preparing, Paused, Stopped}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
