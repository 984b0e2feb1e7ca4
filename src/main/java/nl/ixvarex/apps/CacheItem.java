/*
 * Holds the mutable cache record of one track: whether it is complete, its local file, its state
 * and its playback position. A single shared empty instance stands for lookups that find nothing.
 */
package nl.ixvarex.apps;

/**
 * The cache record of one track, kept by an {@link AudioCacheMap} under the track's uri.
 */
public class CacheItem {

    /** Download and playback state of a cached track. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every caller of empty() gets this one object, so writing to its public fields would change
     * it for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;              // the file at filePath holds the whole track
    public String filePath = "";            // local file of the track, "" when none was assigned
    public CacheState state = CacheState.NONE;
    public int position;                    // playback position in ms

    /** The shared item that stands for "not in the cache"; it is never changed. */
    public static CacheItem empty () {
        return EMPTY;
    }
}
