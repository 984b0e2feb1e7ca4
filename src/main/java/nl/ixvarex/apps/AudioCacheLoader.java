/*
 * Loads one cache file on the IntentService worker thread and reports the outcome by local
 * broadcast, so a receiver can tell a missing file from a broken one by the action alone.
 */
package nl.ixvarex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader () {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
        String action = "nl.ixvarex.apps.AudioCacheLoader.broadcast.LOADED";
        try {
            // The map is registered only after a full read; a failed read leaves any map already
            // registered under that name as it was.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            action = "nl.ixvarex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "nl.ixvarex.apps.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.putExtra("nl.ixvarex.apps.extra.FILENAME", filename);
        // The flag defaults to false and is passed back untouched, so the receiver decides what to
        // do with the loaded map.
        result.putExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
