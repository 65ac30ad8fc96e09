/*
 * Works on IntentService's worker thread, one request at a time. It deserializes the AudioCacheMap
 * saved in the app's private file that the request names, registers it with AudioCacheService
 * under that name, and reports the outcome in a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev413647.app1067517;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache map from the app's file named FILENAME and registers it with
 * AudioCacheService.putCacheMap under that name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Passed back unchanged in the result broadcast, defaulting to false, so the receiver knows
     * what the load was for.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev413647.app1067517.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(fileName, read(file));
                result = "LOADED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev413647.app1067517.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    /**
     * Also used by AudioCacheUpdater. Closing fileIn in finally frees the file even when
     * readObject throws.
     */
    static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            return (AudioCacheMap) in.readObject();
        } finally {
            fileIn.close();
        }
    }
}
