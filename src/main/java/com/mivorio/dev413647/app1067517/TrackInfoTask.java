package com.mivorio.dev413647.app1067517;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks: each reads one source in the background and hands its StreamInfo
 * to the listener, unless the task was cancelled first.
 *
 * @param <P> what the task reads: a uri or an AssetFileDescriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Listener {
        void onStreamInfoLoaded(StreamInfo streamInfo);

        /** A tag task's read failed; unless the listener says otherwise, that is nothing found. */
        default void onTrackMetadataError() {
            onStreamInfoLoaded(StreamInfo.empty());
        }
    }

    private final Listener listener;

    /** Set by a tag task whose read failed, so that the listener hears onTrackMetadataError. */
    protected boolean failed;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the source; StreamInfo.empty() when nothing is found.
     */
    protected abstract StreamInfo load(P source);

    @SafeVarargs
    @Override
    protected final StreamInfo doInBackground(P... params) {
        StreamInfo info = params.length > 0 && params[0] != null ? load(params[0]) : null;
        return info != null ? info : StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (listener != null && failed) {
            listener.onTrackMetadataError();
        } else if (listener != null) {
            listener.onStreamInfoLoaded(streamInfo);
        }
    }
}
