/*
 * Deletes one file on AsyncTask's background thread and hands the boolean result to a callback on
 * the main thread.
 */
package nl.ixvarex.apps;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Called on the main thread with true when the file was deleted. */
    public interface DeleteCallback {
        void onResult (boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask (DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths) {
        // Only the first path is used; File.delete gives false when the file is missing or cannot
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute (Boolean success) {
        callback.onResult(success);
    }
}
