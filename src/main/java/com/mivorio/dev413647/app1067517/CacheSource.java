package com.mivorio.dev413647.app1067517;

/**
 * Read-only view of the audio cache that the episode lists use to show each row's state.
 * AudioCacheService implements it.
 */
public interface CacheSource {
    /** The saved playback position of uri in ms, -1 when none. */
    int getProgress(String uri);

    CacheItem.CacheState getCacheState(String uri);

    interface CacheStatusCallback {
        void onStatusChanged(String uri, CacheItem.CacheState newState);
    }
}
