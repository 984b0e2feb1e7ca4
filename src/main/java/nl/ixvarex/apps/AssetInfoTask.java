/*
 * Runs a MediaMetadataRetriever off the main thread over the byte range of one asset descriptor
 * and hands the resulting TrackInfo, or null on any failure, to the callback on the main thread.
 */
package nl.ixvarex.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads the metadata of an asset track, given its (then closed) file descriptor.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements CancellableTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The try-with-resources closes the descriptor whether or not reading succeeds, so the
        // caller gives up ownership of it when it starts the task.
        try (AssetFileDescriptor fd = params[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.from(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            ItemLoadTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
