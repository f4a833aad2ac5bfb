/*
 * Names the states of a playlist manager; the names themselves are stored, so renaming a constant
 * breaks saved values.
 */
package com.mivorio.dev712412.app984435;

/**
 * Where a playlist manager stands. The names are stored in preferences and sent in broadcasts,
 * and read back with valueOf.
 */
public enum PlaylistStatus {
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
