package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

/**
 * What a playlist manager last did with its playlist. The names are persisted, so they must not
 * be renamed.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
