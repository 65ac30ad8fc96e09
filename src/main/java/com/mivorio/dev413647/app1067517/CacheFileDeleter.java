package com.mivorio.dev413647.app1067517;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a cached file off the main thread and reports the result on the main thread. */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface CacheFileDeleterCallback {
        void onDeleted(boolean deleted);
    }

    private final CacheFileDeleterCallback callback;

    public CacheFileDeleter(CacheFileDeleterCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
