/*
 * Copies four text fields out of a MediaMetadataRetriever into a plain holder, so callers can keep
 * them after the retriever is released.
 */
package nl.ixvarex.apps;

import android.media.MediaMetadataRetriever;

/**
 * Metadata of one track. A field is null when the file does not hold it.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    /**
     * Kept as the retriever's string, not parsed into a number.
     */
    public String year;

    /**
     * Reads the fields from a retriever whose data source is set.
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
