package nl.ixvarex.apps;

/**
 * Receives the metadata read by an AssetInfoTask or ItemLoadTask.
 */
public interface TrackInfoCallback {
    /**
     * Called on the main thread; info is null when the metadata could not be read.
     */
    void onTrackInfo(TrackInfo info);
}
