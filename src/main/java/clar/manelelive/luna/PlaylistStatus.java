package clar.manelelive.luna;

/**
 * What the playlist manager last did with the playlist. The name is stored in the manager's
 * preferences and sent in its broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    FRESH,
    STALE,
    NOT_FOUND,
    LOADING,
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
