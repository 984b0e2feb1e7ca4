/*
 * Holds per-track cache records (state, downloaded flag, file path, position) keyed by track uri,
 * and turns them to and from a JSON file in the app's private files dir. Reads never create
 * records: unknown or null keys answer with CacheItem.empty(), while every setter goes through
 * obtain and so creates one. setStatus is the only setter that notifies, and only on a real
 * change. The read and write helpers used by the loader, saver and updater services share one
 * class lock.
 */
package nl.ixvarex.apps;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of tracks, keyed by track uri. The setters add a record for an unknown key.
 * The saver, loader and updater services read and write maps on their worker threads while
 * AudioCacheService changes them on the main thread, so the records are kept in a concurrent map.
 */
public class AudioCacheMap {

    /** Called by a map for deletions it performs itself. */
    public interface DeleteListener {
        void onDelete (String key, String path, boolean success);
    }

    /** A placeholder map; listeners are never attached to it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DialogHelper.StatusListener statusListener;  // told of every status change
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap (DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains (String key) {
        // ConcurrentHashMap rejects null keys, so null is answered here as not tracked.
        return key != null && items.containsKey(key);
    }

    /** The record of the key, or the shared empty item when the key is not tracked. */
    public CacheItem getItem (String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Callers get CacheItem.empty() rather than null, so getters can read its fields without
        // checks; setters never reach it.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain (String key) {
        // Every setter comes through here, so the first write for a key creates its record and the
        // shared empty item is never changed.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem.CacheState getStatus (String key) {
        return getItem(key).state;
    }

    /** Sets the state; a real change is reported to the status listener. */
    public void setStatus (String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // E.g. setting DOWNLOADED twice tells the listener only once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded (String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public boolean isCached (String key) {
        return getItem(key).downloaded;
    }

    public void setPosition (String key, int position) {
        obtain(key).position = position;
    }

    /** The local file of the key, "" when it has none. */
    public String getFilePath (String key) {
        return getItem(key).filePath;
    }

    public void setFilePath (String key, String path) {
        obtain(key).filePath = path;
    }

    /** Takes over the records of the other map; they replace records of the same key. */
    public void merge (AudioCacheMap other) {
        // Only references are copied: after a merge both maps hold the same CacheItem objects, so
        // a later setter on either map changes the record in both.
        items.putAll(other.items);
    }

    /** The folder "audio_cache" under the app's external files dir, or its files dir without one. */
    public String getDirectory () {
        // Needs CachePreferences.context to be set before the first call; getExternalFilesDir is
        // null when external storage is unavailable.
        File base = CachePreferences.context.getExternalFilesDir(null);
        if (base == null) {
            base = CachePreferences.context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /** A file in {@link #getDirectory} named after the uri, its unsafe characters replaced by '_'. */
    public String generateFilePath (String uri) {
        return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Reads the cache file of that name from the app's files dir. A missing file throws
     * FileNotFoundException. Reads and writes of cache files take turns.
     */
    static synchronized AudioCacheMap read (Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The result has no listeners; the caller attaches any it needs.
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException and a missing field
            // JSONException; either aborts the whole read, so no partial map is returned.
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
            item.downloaded = record.getBoolean("downloaded");
            item.filePath = record.getString("filePath");
            item.position = record.getInt("position");
            map.items.put(key, item);
        }
        return map;
    }

    /** Writes the map as the cache file of that name in the app's files dir. */
    static synchronized void write (Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built in full before the file is opened, so a failure while building it
        // leaves the old file as it was.
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            // These four field names must match the ones read back in read.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("filePath", item.filePath)
                    .put("position", item.position));
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
