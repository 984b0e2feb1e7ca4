/*
 * Lists the loading, expanding and saving phases, each with its cancelled, error or done end.
 * Because the stored value is the constant's name, renaming a constant changes what is stored.
 */
package nl.ixvarex.apps;

/**
 * What a playlist manager is doing or last did. The managers store its name in their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    /** The saved playlist is older than the maximum age (or dated in the future). */
    STALE,
    /** The saved playlist was loaded. */
    FRESH,
    /** There is no saved playlist. */
    NOT_FOUND,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
