/*
 * Writes a finished download into a named cache file on the IntentService worker thread, as a
 * foreground service, and reports back by local broadcast.
 */
package nl.ixvarex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded with the file PATH in the cache file AUDIO_CACHE_FILENAME. The map registered under
 * that name is updated when there is one (it would otherwise overwrite the file later); else the
 * file is read, or a new map started when it does not exist. Broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater () {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra("nl.ixvarex.apps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("nl.ixvarex.apps.extra.KEY");
        String action = "nl.ixvarex.apps.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, while any other read failure falls
                    // through to ERROR and nothing is written.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("nl.ixvarex.apps.extra.PATH"));
            map.setDownloaded(key, true);
            // setStatus may call the registered map's status listener, here from the worker thread
            // rather than the main thread.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map, not just this record, is written back, so the file matches the map
            // afterwards.
            AudioCacheMap.write(this, filename, map);
        } catch (Exception e) {
            action = "nl.ixvarex.apps.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // All request extras are copied into the result, so the receiver gets back exactly what it
        // sent, whether the save worked or not.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
