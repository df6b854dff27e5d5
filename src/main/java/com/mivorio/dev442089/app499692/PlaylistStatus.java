package com.mivorio.dev442089.app499692;

/**
 * Status of a playlist manager's last step. The names are stored in preferences and sent in extras,
 * then read back with valueOf, so they must not be renamed.
 */
public enum PlaylistStatus {
    /**
     * Stored values are read back by name, so constants may be added but none removed or renamed.
     */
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
