package nl.ixvarex.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, records download status in it, and relays loader, saver,
 * updater and downloader results as local broadcasts. While downloads are counted active, it runs
 * in the foreground.
 */
public class AudioCacheService extends Service implements DialogHelper {

    // Status changes notifications...
    private DialogHelper.StatusListener statusListener;  // optional, relayed for every item status change

    // Broadcast signaling objects...
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    // Tasks and threads...
    private long lastChangeTime;  // time when the cacheMap was last changed
    private long lastSaveTime;    // time when the cacheMap was last saved
    private long saveStartTime;   // time when the running save started

    // Member variables...
    private Set<String> pendingDownloads;
    private String currentFile = "";  // name of the cache file the current cacheMap belongs to
    private String savingFile;        // file currently being saved, only one at a time
    private String loadingFile;       // file currently being loaded, only one at a time
    private String nextFile = "";     // file to load once the current save has completed

    /**
     * Static, so maps outlive a single service instance within the process. The saver and loader
     * exchange maps with this service through this registry, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    AudioCacheMap cacheMap;           // current cacheMap

    /** Default constructor. */
    public AudioCacheService () {
        // Field initializers, mapDeleteListener among them, run after this call and before the
        // rest of the constructor. The map built below therefore gets a non-null delete listener.
        super();

        // create the initial cache map
        cacheMap = new AudioCacheMap(mapDeleteListener);
    }

    /**
     * ConcurrentHashMap accepts neither null keys nor null values. For that reason a null map
     * removes the entry, and null or empty filenames are ignored.
     */
    public static void putCacheMap (String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap (String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    //############################################################################################
    //############################################################################################
    //####################################    SERVICE-TO-CLIENT   ################################
    
    
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // This method must handle URL-specified broadcasts from the multiple FileDownloader
        // instances that might be running all at once.
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Determine whether the returned file name matches the current file name
            String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.AUDIO_CACHE_FILENAME");
            // The comparison is null-safe, so a missing extra counts as a mismatch.
            boolean fileIdMatches = fileId != null && fileId.equals(currentFile);
            if ("nl.ixvarex.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // New file status of downloading.
                String requestId = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
                if (requestId != null && requestId.length() > 0) {
                    // only handle downloads of the current file or of items known to the current map
                    if (fileIdMatches || cacheMap.contains(requestId)) {
                        String path = intent.getStringExtra("nl.ixvarex.apps.extra.TO_PATH");
                        cacheMap.setStatus(requestId, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(requestId);
                        // Broadcast DOWNLOADING with the uri and path in the extras
                        AudioCacheService.this.broadcastDownloading(requestId, path);
                    }
                }
            }
            if ("nl.ixvarex.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // New file status of downloaded.
                String requestId = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
                if (requestId != null && requestId.length() > 0) {
                    // only handle downloads of the current file or of items known to the current map
                    if (fileIdMatches || cacheMap.contains(requestId)) {
                        String path = intent.getStringExtra("nl.ixvarex.apps.extra.TO_PATH");
                        cacheMap.setDownloaded(requestId, true);
                        cacheMap.setStatus(requestId, CacheItem.CacheState.DOWNLOADED);
                        // handle autoplay if necessary
                        boolean autoplayEnabled = intent.getBooleanExtra("nl.ixvarex.apps.extra.AUTOPLAY", false);
                        if (autoplayEnabled) {
                            // A PendingIntent cancelled by its creator is ignored; the download
                            // still counts as finished.
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Determine whether this download counts as active, before removing the requestId
                        boolean isActiveOrPendingDownload = fileIdMatches || isPendingDownload(requestId);
                        // Remove download from pending requests
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestId);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast with the uri and path in the extras
                        AudioCacheService.this.broadcastDownloaded(requestId, path);
                        // Only downloads counted by startDownload, or tied to the current file,
                        // lower the counter. The counter is clamped at 0. When it reaches 0 the
                        // map is saved if changed, and stopForeground(true) removes the progress
                        // notification.
                        if (isActiveOrPendingDownload) {
                            // Reduce the number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are passed on to AudioCacheUpdater together with that cache file name
                    if (!fileIdMatches) {
                        // This also runs when the item was handled above because the current map
                        // contains it. The forwarded intent copies all downloader extras, then
                        // sets the cache file name, KEY and PATH. It is sent only when all three
                        // are non-empty.
                        String path = intent.getStringExtra("nl.ixvarex.apps.extra.TO_PATH");
                        if (fileId != null && fileId.length() > 0 && requestId != null && requestId.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("nl.ixvarex.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("nl.ixvarex.apps.extra.AUDIO_CACHE_FILENAME", fileId);
                            updaterIntent.putExtra("nl.ixvarex.apps.extra.KEY", requestId);
                            updaterIntent.putExtra("nl.ixvarex.apps.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            if ("nl.ixvarex.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress update.
                String requestId = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
                if (requestId != null && requestId.length() > 0) {
                    // only handle downloads of the current file or of items known to the current map
                    if (fileIdMatches || cacheMap.contains(requestId)) {
                        // setProgress takes int, so byte counts are narrowed and stay exact only
                        // up to Integer.MAX_VALUE. The notification uses the same id as
                        // startForeground, so it updates the foreground notification in place.
                        long progress = intent.getLongExtra("nl.ixvarex.apps.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("nl.ixvarex.apps.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("nl.ixvarex.apps.extra.TO_PATH");
                        // show only the file name part of the path
                        String message = "";
                        if (path != null) {
                            message = path;
                            // Only the part after the last separator is shown. For example,
                            // "/sdcard/audio/track.mp3" becomes "track.mp3". A backslash is tried
                            // only when the path has no forward slash, so "C:\x\a.mp3" becomes
                            // "a.mp3".
                            int indexSlash = path.lastIndexOf('/');
                            if (indexSlash < 0) {
                                indexSlash = path.lastIndexOf('\\');
                            }
                            if (indexSlash >= 0)
                                message = path.substring(indexSlash + 1);
                        }
                        // Build progress notification
                        Notification notification = getNotificationBuilder().setContentText(message)
                                .setProgress((int) total, (int) progress, false).build();
                        // Show updated notification
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("nl.ixvarex.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation.
                String requestId = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
                if (requestId != null && requestId.length() > 0) {
                    // only handle downloads of the current file or of items known to the current map
                    if (fileIdMatches || cacheMap.contains(requestId)) {
                        cacheMap.setStatus(requestId, CacheItem.CacheState.CANCELLED);
                        boolean isActiveOrPendingDownload = fileIdMatches || isPendingDownload(requestId);
                        // Remove from pending requests
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestId);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (isActiveOrPendingDownload) {
                            // Reduce the number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("nl.ixvarex.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error.
                String requestId = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
                if (requestId != null && requestId.length() > 0) {
                    // only handle downloads of the current file or of items known to the current map
                    if (fileIdMatches || cacheMap.contains(requestId)) {
                        cacheMap.setStatus(requestId, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            // Broadcast ERROR with the message in the file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("nl.ixvarex.apps.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastError, the text travels in the ERROR_MESSAGE extra.
                            errorIntent.putExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE", message);
                            broadcaster.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastGenericError();
                        }
                        boolean isActiveOrPendingDownload = fileIdMatches || isPendingDownload(requestId);
                        // remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestId);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (isActiveOrPendingDownload) {
                            // Reduce the number of active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // This method must handle only the broadcasts from the AudioCacheSaver
        // that pertain to the file being saved.
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.ixvarex.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                // Only the file recorded in savingFile counts. Broadcasts for a save that was
                // superseded by another filename are ignored.
                if (fileId != null && fileId.equals(savingFile)) {
                    // Set only on success, to the time the save started, so changes made while it
                    // ran still count as unsaved. After CANCELLED or ERROR below,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    // Broadcast SAVED with the save filename in the extras
                    AudioCacheService.this.broadcastSaved(fileId);
                    savingFile = "";  // reset the saving file marker
                    // load the next file, if one is waiting
                    if (nextFile != null && nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("nl.ixvarex.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                if (fileId != null && fileId.equals(savingFile)) {
                    // Broadcast CANCELLED with the save filename in the extras
                    AudioCacheService.this.broadcastCancelled(fileId);
                    savingFile = "";  // reset the saving file marker
                    // load the next file, if one is waiting
                    if (nextFile != null && nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("nl.ixvarex.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                if (fileId != null && fileId.equals(savingFile)) {
                    AudioCacheService.this.broadcastGenericError();
                    savingFile = "";  // reset the saving file marker
                    // load the next file, if one is waiting
                    if (nextFile != null && nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }
    
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // This method must handle URL-specified broadcasts from the multiple  
        // AudioCacheUpdater instances that might be running all at once.
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.ixvarex.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String requestUri = intent.getStringExtra("nl.ixvarex.apps.extra.KEY");
                if (requestUri != null && requestUri.length() > 0) {
                    String path = intent.getStringExtra("nl.ixvarex.apps.extra.PATH");
                    // handle autoplay if necessary
                    boolean autoplayEnabled = intent.getBooleanExtra("nl.ixvarex.apps.extra.AUTOPLAY", false);
                    if (autoplayEnabled) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Autoplay above fires whether or not the item is pending. Only pending items
                    // lower activeDownloads, so an item counted once in startDownload is uncounted
                    // once.
                    if (isPendingDownload(requestUri)) {
                        // Remove download from pending requests
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast with the uri and path in the extras
                        AudioCacheService.this.broadcastDownloaded(requestUri, path);
                        // Reduce the number of active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // Broadcast with the uri and path in the extras
                        AudioCacheService.this.broadcastDownloaded(requestUri, path);
                    }
                }
            }
            if ("nl.ixvarex.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String requestUri = intent.getStringExtra("nl.ixvarex.apps.extra.KEY");
                if (requestUri != null && requestUri.length() > 0) {
                    if (isPendingDownload(requestUri)) {
                        // Remove from pending requests
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            if ("nl.ixvarex.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String requestUri = intent.getStringExtra("nl.ixvarex.apps.extra.KEY");
                if (requestUri != null && requestUri.length() > 0) {
                    if (isPendingDownload(requestUri)) {
                        // Remove from pending requests
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(requestUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Reduce the number of active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // This method must handle only the broadcasts from the AudioCacheLoader
        // that pertain to the file being loaded or merged.
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.ixvarex.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                if (fileId != null && fileId.length() > 0) {
                    // another cache file was loaded to be merged into the current one and then deleted
                    boolean otherFile = intent.getBooleanExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE", false);
                    if (otherFile) {
                        if (fileId.length() > 0 && !fileId.equals(currentFile)) {
                            // The loader is expected to have registered the map under fileId. If
                            // none is there, the broadcast is dropped without marking or deleting
                            // anything.
                            AudioCacheMap cacheMap = getCacheMap(fileId);
                            if (cacheMap == null) {
                                return;
                            }
                            // set the listeners and merge with the current cache map's data, if necessary
                            cacheMap.deleteListener = mapDeleteListener;
                            cacheMap.statusListener = mapStatusListener;
                            if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                // The merged file's map receives the current map's data and then
                                // replaces it. The current map's states take part in the result
                                // instead of being lost.
                                cacheMap.merge(AudioCacheService.this.cacheMap);
                            }
                            // use the merged map as the current cacheMap
                            AudioCacheService.this.cacheMap = cacheMap;
                            // Registered under currentFile, not fileId, so later saves and
                            // getCacheMap calls for the current file see the merged map.
                            putCacheMap(currentFile, cacheMap);
                            // delete the merged cache file if it exists
                            File cacheFile = getFileStreamPath(fileId);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult (boolean success) {
                                        // the result of the deletion is not used
                                    }
                                });
                                deleteTask.execute(cacheFilePath);
                            }
                            // Store in preferences to make future loading attempts for this file to be treated as if the file wasn't found
                            markNotFound(AudioCacheService.this, fileId);
                            // forget the map of the merged file
                            if (fileId.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileId);
                                }
                            }
                            // Update the status change time
                            lastChangeTime = System.currentTimeMillis();
                            // broadcast LOADED with the fileId
                            AudioCacheService.this.broadcastLoaded(fileId);
                        }
                    } else {
                        // A LOADED broadcast for a file that is not current only clears the
                        // loading file marker.
                        if (fileId.equals(currentFile)) {
                            // use the loaded map as the current cacheMap
                            setCurrentFile(fileId, true);
                            if (fileId.equals(nextFile)) {
                                nextFile = "";
                            }
                            // Update the status change time
                            lastChangeTime = System.currentTimeMillis();
                            // send broadcast with FILENAME in the extras
                            AudioCacheService.this.broadcastLoaded(fileId);
                            // The marker is cleared only after setCurrentFile. If no map is
                            // registered for fileId, setCurrentFile calls loadFile with the same
                            // name, and while loadingFile still holds it that call does not start
                            // the loader again.
                            loadingFile = "";  // reset the loading file marker
                        } else if (fileId.equals(loadingFile)) {
                            loadingFile = "";  // reset the loading file marker
                        }
                    }
                }
            } else if ("nl.ixvarex.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                if (fileId != null && fileId.equals(loadingFile)) {
                    // send broadcast with FILENAME in the extras
                    AudioCacheService.this.broadcastCancelled(fileId);
                    loadingFile = "";  // reset the loading file marker
                }
            } else if ("nl.ixvarex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                boolean otherFile = intent.getBooleanExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE", false);
                // fileId may be null here; markNotFound ignores null and empty names.
                if (otherFile) {
                    // Store in preferences to make future loading attempts for this file treated as if the file wasn't found
                    markNotFound(AudioCacheService.this, fileId);
                } else if (fileId != null && fileId.equals(loadingFile)) {
                    AudioCacheService.this.broadcastGenericError();
                    loadingFile = "";  // reset the loading file marker
                }
            } else if ("nl.ixvarex.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileId = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
                boolean otherFile = intent.getBooleanExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not marked as not found, so a later requestMergeLoad for
                // the same file tries again.
                if (!otherFile && fileId != null && fileId.equals(loadingFile)) {
                    AudioCacheService.this.broadcastGenericError();
                    loadingFile = "";  // reset the loading file marker
                }
            }
        }
    }
    
    
    //############################################################################################
    //############################################################################################
    //#############################    IMPLEMENT DIALOGHANDLER   #################################
    
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * Built once and reused. PROGRESS updates and startDownload change only text and progress on
     * this same instance.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (builder == null) {
            builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return builder;
    }

    /** Saves the current cache map under the given filename. */
    private void saveFile (String filename) {
        // Always saves the current map, whatever file it belongs to, under the given name.
        startSaver(filename, cacheMap);
    }

    private void startSaver (String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Only a repeat of the file already marked as saving is skipped. A different filename
            // replaces the marker, and saver broadcasts for the earlier file then no longer match
            // savingFile and are ignored.
            if (!filename.equals(savingFile)) {  // the same file is not saved twice at once
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // make the map available to the saver under its filename
                putCacheMap(filename, cacheMap);
                saverIntent.putExtra("nl.ixvarex.apps.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Records that a cache file is gone or already merged, so requestMergeLoad no longer starts a
     * loader for it. apply() writes asynchronously.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /** Starts loading a cache file, unless that file is already being loaded. */
    final void loadFile (String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("nl.ixvarex.apps.extra.FILENAME", filename);
                // Marked before the loader starts, so a second request for the same file is
                // ignored until LOADED, CANCELLED, FILE_NOT_FOUND or ERROR clears the marker.
                loadingFile = filename;
                startService(loaderIntent);
                if (filename.equals(nextFile))
                    nextFile = "";
            }
        }
    }

    public final void setPosition (String key, int position) {
        if (cacheMap != null)
            cacheMap.setPosition(key, position);
    }

    public final void setStatus (String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemDownloaded (String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    final void broadcastLoaded(String fileId) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FILENAME", fileId);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileId) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FILENAME", fileId);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileId) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FILENAME", fileId);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError(String fileId, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("nl.ixvarex.apps.extra.FILE", fileId);
        broadcaster.sendBroadcast(intent);
    }

    /** Broadcasts an error without a message. */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.ixvarex.apps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.ixvarex.apps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.ixvarex.apps.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }


    //############################################################################################
    //############################################################################################
    //####################################    CLIENT-ACCESSED    #################################


    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // gives the cache maps their directory and the network check its context
        CachePreferences.init(this);
        
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Setup notification channel(s)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one passed to the builder in getNotificationBuilder.
            // Channels exist only from Android O; earlier versions ignore the id. Low importance
            // keeps the notification silent.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // An EMPTY placeholder is replaced so that status and delete listeners are never attached
        // to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // Register the downloader broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixvarex.apps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("nl.ixvarex.apps.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("nl.ixvarex.apps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("nl.ixvarex.apps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("nl.ixvarex.apps.FileDownloader.broadcast.ERROR");
            // Every broadcast this service sends also adds CATEGORY_DEFAULT, so it matches filters
            // declared the same way.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        
        // Register the saver broadcast receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixvarex.apps.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";  // reset the saving file marker
            }
        }
        
        // Register the loader broadcast receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixvarex.apps.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";  // reset the loading file marker
            }
        }
        
        // Register the updater broadcast receiver
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("nl.ixvarex.apps.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("nl.ixvarex.apps.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
        
    }

    @Override
    public void onDestroy () {
        // Unregister the downloader broadcast receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first so that no broadcast touches cacheMap after it is
            // nulled below. As a result, the SAVED broadcast for the final save is not received by
            // this instance.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver broadcast receiver
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the marker before saveIfChanged below matters: startSaver skips a filename
            // equal to savingFile, so without this reset the final save could be dropped if that
            // same file was still being saved.
            savingFile = "";  // reset the saving file marker
        }

        // Unregister the loader broadcast receiver
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";  // reset the loading file marker
        }

        // Unregister the updater broadcast receiver
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // persist the map if it has changed
        saveIfChanged();

        // reset listeners
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Nulled only after saveIfChanged, because startSaver does nothing with a null map.
        cacheMap = null;

        super.onDestroy();
    }

    private void saveIfChanged () {
        // if there have been changes since the last save, persist them
        if (hasChangedSinceSave()) {
            // With an empty currentFile or a null map, startSaver does nothing, and the change
            // stays pending.
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave () {
        // Both values are wall-clock milliseconds. A change and a save in the same millisecond
        // count as saved: with lastChangeTime 1000 and lastSaveTime 1000 this returns false.
        // lastSaveTime is set only on the saver's SAVED broadcast, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    private void setCurrentFile (String filename, boolean rebind) {
        // A known map is reused. An unknown file gets a fresh, registered map and a load; the
        // LOADED broadcast then calls back here to pick up the loaded map.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            // no map known for this file yet: start with an empty one and load the file
            this.cacheMap = new AudioCacheMap(mapDeleteListener);
            this.cacheMap.statusListener = mapStatusListener;
            putCacheMap(filename, this.cacheMap);
            loadFile(filename);
        } else {
            // set the current listeners in the map
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = mapStatusListener;
            // With rebind, the known map receives the previous map's states before it becomes
            // current.
            if (rebind && this.cacheMap != null && cacheMap != this.cacheMap) {
                // copy the states of the previous map
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFile = filename;
    }


    //############################################################################################
    //############################################################################################
    //####################################    SERVICE-STARTER    #################################


    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("nl.ixvarex.apps.AudioCache.action.START")) {
            // nothing to do, the service is started
        } else if (action.equals("nl.ixvarex.apps.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
            // default to the current file
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            
            boolean onlyIfChanged = intent.getBooleanExtra("nl.ixvarex.apps.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always saves. An empty
            // filename with no current file is ignored by startSaver.
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("nl.ixvarex.apps.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("nl.ixvarex.apps.extra.FILENAME");
            // default to the current file
            if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // An empty filename with no current file is ignored by loadFile.
            loadFile(filename);
        } else if (action.equals("nl.ixvarex.apps.AudioCache.action.SET_ITEM")) {
            // this action is not handled
        } else if (action.equals("nl.ixvarex.apps.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
            boolean overwriteIfExists = intent.getBooleanExtra("nl.ixvarex.apps.extra.OVERWRITE", false);
            boolean autoplayEnabled = intent.getBooleanExtra("nl.ixvarex.apps.extra.AUTOPLAY", false);
            PendingIntent showActivityIntent = intent.getParcelableExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwriteIfExists, autoplayEnabled, showActivityIntent);
        } else if (action.equals("nl.ixvarex.apps.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("nl.ixvarex.apps.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // Not sticky: a killed service is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean downloadFile (String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload (String fromUri, boolean overwriteIfExists, boolean autoplayEnabled, PendingIntent showActivityIntent) {
        // Each URI is counted at most once while pending; a repeated request returns true without
        // touching the counter or the notification.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwriteIfExists && cacheMap.isCached(fromUri)) {  // an existing file is kept unless overwriting is requested
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("nl.ixvarex.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
                    cachedIntent.putExtra("nl.ixvarex.apps.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            if (CachePreferences.isStorageAvailable()) {
                // Counted only when a download really starts: an already cached file or missing
                // storage would otherwise keep the count, and the foreground, up for good.
                // Add 1 to the counter of active downloads
                activeDownloads++;

                // The builder is shared, so a progress bar set by an earlier PROGRESS update carries into
                // this build; only the text is reset.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Call startForeground() immediately
                startForeground(R.id.audio_download_notification, notification);

                // store queued status first
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // ensure directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // generate the local file path for the downloader
                String filePath = cacheMap.generateFilePath(fromUri);
                // The path is stored in the map before the intent reads it back with getFilePath.
                cacheMap.setFilePath(fromUri, filePath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("nl.ixvarex.apps.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("nl.ixvarex.apps.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY", autoplayEnabled);
                // the cache file name is passed back in the downloader's broadcasts
                downloadIntent.putExtra("nl.ixvarex.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
                // AUDIO_CACHE_FILENAME carries currentFile as it is at this moment. If switchFile
                // runs before the download ends, the downloader's broadcasts no longer match
                // currentFile and take the forwarding branch in FileDownloaderReceiver.
                downloadIntent.putExtra("nl.ixvarex.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (showActivityIntent != null)
                    downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT", showActivityIntent);
                downloadIntent.putExtra("nl.ixvarex.apps.extra.OVERWRITE", overwriteIfExists);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("nl.ixvarex.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // The DOWNLOADING broadcast adds the same key again; ArraySet ignores duplicates.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    private void addPendingDownload (String key) {
        // add to pending requests
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // pendingDownloads is null whenever it is empty. Every removal site nulls it on empty, and
        // isPendingDownload treats null as "not pending".
        pendingDownloads.add(key);
    }

    public final void cancelDownload (String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            // Only queued or running downloads are cancelled. The status change itself arrives
            // later with the downloader's CANCELLED broadcast.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelDownloadIntent = new Intent("nl.ixvarex.apps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelDownloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", fromUri);
                cancelDownloadIntent.putExtra("nl.ixvarex.apps.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownloadIntent.putExtra("nl.ixvarex.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelDownloadIntent);
            }
        }
    }

    /**
     * A null key is never pending.
     */
    final boolean isPendingDownload (String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean deleteCachedFile (final String key) {
        // Returns false when there is no map, the key is empty, storage is unavailable or the key
        // is not cached.
        if (cacheMap != null && key != null && key.length() > 0 && CachePreferences.isStorageAvailable() && cacheMap.isCached(key)) {
            final String path = cacheMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult (boolean success) {
                            if (success) {
                                // Update the cache map
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                // Broadcast that the file was deleted
                                broadcastDeleted(key, path);
                            } else {
                                // Broadcast error
                                String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                broadcastError(key, errorMessage);
                            }
                        }
                    });
                    deleteTask.execute(path);
                    return true;
                }
                // file already doesn't exist
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
            // True as well when the file was already gone; the map is then updated at once and no
            // DELETED broadcast is sent.
            return true;
        }
        return false;
    }

    public final CacheItem getItem (String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // An empty item rather than null when no map is present.
        return CacheItem.empty();
    }

    public final boolean isTracked (String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached (String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath (String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }
    
    /** Switch to storing another file. */
    public final void switchFile (String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // With no current file yet, the target file's map, if known, takes over the
                // current map's states (rebind true).
                if (currentFile == null || currentFile.length() <= 0) {
                    // no current file yet: take over the current map's states
                    setCurrentFile(filename, true);
                    return;
                }
                // keep and save the map of the current file before switching
                putCacheMap(currentFile, cacheMap);
                // The outgoing map is registered and saved under its own name before currentFile
                // changes; saveFile always saves the map in cacheMap.
                saveFile(currentFile);
            }
            // rebind is false on a real switch, so the target file's map does not take over the
            // states of the file that was just saved.
            setCurrentFile(filename, false);
        }
    }
    
    /** Loads a file to merge it into the current cache map and delete it afterwards.
     * 
     * @param filename filename
     */
    public final void requestMergeLoad (String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // Same preference name and "notfound_" key prefix as markNotFound.
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound) {
                // The current file is never merged into itself. Merge loads bypass loadingFile, so
                // several can run at once.
                if (!filename.equals(currentFile)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("nl.ixvarex.apps.extra.FILENAME", filename);
                    loaderIntent.putExtra("nl.ixvarex.apps.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }  // else the file wasn't found upon an earlier request, so don't load it
        }
    }



    //############################################################################################
    //############################################################################################
    //#####################################    STATUS-LOGGER    ##################################


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    //############################################################################################
    //############################################################################################
    //####################################    USER-ENVIRONMENT   #################################


    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        // Called by a map for deletions it performs itself; the key is sent in the FILE extra of
        // the error.
        @Override
        public void onDelete (String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private DialogHelper.StatusListener mapStatusListener = new DialogHelper.StatusListener() {
        // Every status change marks the map as changed, which is what saveIfChanged and
        // ONLY_IF_CHANGED test.
        @Override
        public void onStatusChanged (String key, CacheItem.CacheState status) {
            // Update the status change time
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the status change
            Intent intent = new Intent();
            intent.setAction("nl.ixvarex.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sent as the enum constant name, so receivers convert it back with
            // CacheState.valueOf.
            intent.putExtra("nl.ixvarex.apps.extra.STATUS", status.name());
            intent.putExtra("nl.ixvarex.apps.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            // Relay the status change...
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

}
