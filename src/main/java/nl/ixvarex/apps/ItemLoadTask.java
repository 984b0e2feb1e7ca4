/*
 * Reads a track's metadata off the main thread with MediaMetadataRetriever and passes the
 * resulting TrackInfo to a callback on the main thread. The result is null when the source cannot
 * be read, and the retriever is released in every case.
 */
package nl.ixvarex.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track given by uri: a url ("scheme://...") or a file path.
 */
public class ItemLoadTask extends AsyncTask<String, Void, TrackInfo> implements CancellableTask {
    private final TrackInfoCallback callback;

    public ItemLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Sources containing "://" go through the overload that takes a header map, used for
            // network uris; anything else is taken as a file path.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // Any RuntimeException from opening or reading the source becomes a null result.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
