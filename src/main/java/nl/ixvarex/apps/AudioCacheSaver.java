/*
 * Saves one registered cache map to disk on the IntentService worker thread, running as a
 * foreground service while it does so, and reports the outcome by a local broadcast carrying the
 * file name. It also provides the foreground notification that the updater service reuses.
 */
package nl.ixvarex.apps;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the cache file of that name,
 * then broadcasts SAVED, or CANCELLED when no map is registered, or ERROR. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver () {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService into the foreground with a minimal
     * notification on the "audio_cache" channel, which AudioCacheService creates. The id is
     * taken from the class name, so each service class has its own notification.
     */
    static void showForeground (Service service) {
        // startForeground must follow a startForegroundService start promptly or the system treats
        // it as an error; calling it from onStartCommand does that for every queued request.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "nl.ixvarex.apps.AudioCacheSaver.broadcast.SAVED";
        // The map is looked up when the request is handled, not when it was queued, so a map
        // removed in between gives CANCELLED and the file is left alone.
        if (map == null) {
            action = "nl.ixvarex.apps.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap.write(this, filename, map);
            } catch (Exception e) {
                action = "nl.ixvarex.apps.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.putExtra("nl.ixvarex.apps.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
