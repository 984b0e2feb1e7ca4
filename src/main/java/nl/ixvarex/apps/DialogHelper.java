/*
 * Declares the callback through which a cache item reports each status change, together with its
 * key.
 */
package nl.ixvarex.apps;

/**
 * Implemented by components that report cache item status changes.
 */
public interface DialogHelper {

    /** Receives every status change of a cache item. */
    interface StatusListener {
        void onStatusChanged (String key, CacheItem.CacheState status);
    }
}
