package com.mivorio.dev413647.app1067517;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of the audio cache, kept by AudioCacheMap under the episode's uri: its state, the path of its
 * downloaded file, whether that download is complete, and the saved playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int textId;

        CacheState(int textId) {
            this.textId = textId;
        }

        /** The status line that the episode screens show for this state. */
        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    public CacheState state = CacheState.NONE;
    /** Path of the downloaded file; "" when none was given. */
    public String fileName = "";
    /** True once the file at fileName is completely downloaded. */
    public boolean downloaded;
    /** Playback position in ms; -1 when none was saved. */
    public int progress = -1;

    /** A new item with no state, file or position, for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
