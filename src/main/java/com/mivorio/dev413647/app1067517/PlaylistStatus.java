package com.mivorio.dev413647.app1067517;

/**
 * The state of a podcast's playlist manager, kept by name in its preferences and sent with its
 * broadcasts: a load, an expansion or a save, each running, done or ended in an error or a cancel.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
