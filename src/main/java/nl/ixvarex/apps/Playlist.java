/*
 * Models a playlist as an ordered list of AudioItem tracks with a current index, which the play
 * modes move. Builder turns a screen's parallel string arrays into a playlist and stores the
 * application context in a static field. PlaylistExpander later reads asset playlists through that
 * field, so a Builder must exist first. PlaylistLoader writes a playlist as JSON and reads it back
 * in two steps, open then load. Loader and expander share a state machine in which CANCELLED, once
 * set from another thread, is never left.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * An ordered list of tracks with a current index and play modes. It is shared by a screen, its
 * playlist manager and the AudioService.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Where the tracks come from: AUTOMATIC means built by the app from its resources.
     */
    public enum Source { AUTOMATIC }

    /**
     * What asks for the next track: the user (MANUAL) or the end of the current one (AUTOMATIC).
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    /**
     * The application context kept by {@link Builder}. The expander reads asset playlists
     * through it, since it is given only the playlist's id and full name.
     */
    private static Context appContext;

    /** The owner class name, e.g. "nl.ixvarex.apps.Audio435548". */
    public final String id;
    /** The playlist path, e.g. "Audio435548/playlist_860702_266178_435548". */
    public final String fullName;
    /** The assets folder: the part of fullName before "/". */
    public final String folder;
    /**
     * Null unless a Builder or a saved file sets it.
     */
    public Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** What the last expansion fetched and built; the managers hand these on to the expander. */
    public String lastFetchedWebpage;
    /**
     * After an expansion this is the expander's own set, not a copy, so later blacklisting by that
     * expander shows here too.
     */
    public Set<String> blacklisted = new HashSet<>();
    public long checksum;
    public List<AudioItem> expandedStations = new ArrayList<>();

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so any value may be
     * stored, and getItem then yields null.
     */
    private int currentIndex = -1;

    Playlist(String id, String fullName) {
        this.id = id;
        this.fullName = fullName;
        // The name is cut at the first '/': "Audio435548/playlist_860702_266178_435548" gives
        // "Audio435548", and a name with no '/' is its own folder.
        this.folder = fullName.indexOf('/') < 0 ? fullName : fullName.substring(0, fullName.indexOf('/'));
    }

    /**
     * Whether the application context that asset playlists are read through has been kept.
     */
    public static boolean checkState() {
        // True once any Builder has been constructed in this process, since only its constructor
        // sets appContext.
        return appContext != null;
    }

    /**
     * Whether any track is a playlist file (.m3u or .pls) to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // The two arrays are parallel: the loop runs over types, so files must be at least as
        // long.
        for (int i = 0; i < types.length; i++) {
            if (isPlaylistFile(AudioItem.SourceType.fromTrackType(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistFile(AudioItem.SourceType type, String file) {
        String name = file.toLowerCase(Locale.ROOT);
        // Needs both the PLAYLIST type and the extension, compared in lower case: "Radio.PLS"
        // matches, "list.m3u8" does not.
        return type == AudioItem.SourceType.PLAYLIST && (name.endsWith(".m3u") || name.endsWith(".pls"));
    }

    public int size() {
        return items.size();
    }

    /**
     * Same id; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first so the loop can index both lists; other must not be null.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in random order. The current track stays current and moves to the front,
     * so the tracks after it are all the others.
     */
    public void shuffle() {
        // Example: tracks A,B,C,D with C current are shuffled to D,A,C,B, then C is moved to the
        // front, giving C,D,A,B with index 0. With no current track the order is random and the
        // index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /**
     * @return -1 if there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the index of the first track that is the same track (uri and title), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the first track with this uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so it gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; from the first one it wraps to the last only with ALL_TRACKS.
     * @return false if the current index did not move.
     */
    public boolean previous() {
        // Example with three tracks: index 2 goes to 1, and index 0 goes to 2 with ALL_TRACKS but
        // stays 0 otherwise. An index of -1 also wraps to the last track with ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track. ONE_TRACK keeps the current track when the trigger is AUTOMATIC;
     * after the last track ALL_TRACKS wraps to the first, otherwise the playlist stops there.
     * @return false when there is no next track (the current index stays).
     */
    public boolean next(Trigger trigger) {
        // ONE_TRACK returns true without moving, so the same track plays again; a MANUAL trigger
        // skips this check and advances as with OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three tracks: index 1 goes to 2, and index 2 goes to 0 with ALL_TRACKS but
        // stays 2 otherwise. Index -1 goes to 0 whenever the list is not empty.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays of a screen. Keeps the application context for
     * the expander (see {@link PlaylistExpander}).
     */
    public static class Builder {
        /**
         * ownerClassName becomes the playlist id and playlistPath its fullName. build needs
         * playlistPath to be set, since the Playlist constructor searches it for '/'.
         */
        public String playlistPath;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Every Builder overwrites the static context that PlaylistExpander reads asset files
            // through.
            appContext = context.getApplicationContext();
        }

        /**
         * Adds one track per entry of the four string arrays.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The loop runs over files.length, so titles, descriptions and types must be at least
            // as long; repeated calls append to the same list.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.SourceType.fromTrackType(types[i])));
            }
            return this;
        }

        /**
         * The first track is current; with SHUFFLE the tracks are shuffled first.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, playlistPath);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The tracks are copied into the playlist's own list, so a second build gives a
            // separate list holding the same AudioItem objects.
            playlist.items.addAll(items);
            // shuffle runs while currentIndex is still -1, so no track is pinned; the index is
            // then set to 0, which is whichever track landed first.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, or reads one back: open() reads the file,
     * then load() builds the playlist. Another thread may cancel it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile because another thread may set CANCELLED while open, load or save runs; moveTo
         * is synchronized so it never overwrites CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /**
         * Reads the saved file and its timestamp. Does nothing once cancelled.
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read or is not a saved playlist
         */
        public void open(Context context, String filename) throws IOException {
            // Moving to RUNNING before the check means a loader cancelled before open stays
            // CANCELLED, returns without reading and leaves json null.
            moveTo(State.RUNNING);
            if (isCancelled()) {
                return;
            }
            try {
                // openFileInput reads from the app's private files dir; readText closes the
                // stream.
                json = new JSONObject(readText(context.openFileInput(filename)));
                // The timestamp is read here, so it is known before load builds anything.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(filename + " is damaged", e);
            }
        }

        /**
         * Builds the playlist read by {@link #open}: tracks, modes and current index.
         */
        public Playlist load(Context context) throws IOException {
            try {
                // Requires a successful open, which sets json; the keys match those written by
                // save.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("fullName"));
                if (!json.isNull("source")) {
                    loaded.source = Source.valueOf(json.getString("source"));
                }
                // An unknown enum name throws IllegalArgumentException, which the catch turns into
                // an IOException just like bad JSON.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"),
                            AudioItem.SourceType.valueOf(o.getString("sourceType")));
                    item.artist = text(o, "artist");
                    item.album = text(o, "album");
                    item.year = text(o, "year");
                    loaded.items.add(item);
                }
                // Not checked against the item count; an out-of-range value makes getCurrentItem
                // return null.
                loaded.currentIndex = json.getInt("currentIndex");
                // Has no effect after a cancel, yet the built playlist is still returned.
                moveTo(State.FINISHED);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("saved playlist is damaged", e);
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            timestamp = System.currentTimeMillis();
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("fullName", playlist.fullName);
                // A null source is put as null, which removes the key, so load's isNull check
                // leaves source null.
                out.put("source", playlist.source != null ? playlist.source.name() : null);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The index is saved as it is, so -1 for no current track survives the round trip.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("sourceType", item.sourceType.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any earlier file of this name in the app's private files
                // dir.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            moveTo(State.FINISHED);
        }

        /** A string value, or null where the key is missing (JSONObject drops null values). */
        private static String text(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds the expanded playlist from a screen's track arrays: each .m3u or .pls playlist entry
     * is replaced by the streams it lists. http(s) playlists are fetched; a plain path is read
     * from the assets folder (folder + "/" + path) through the application context kept by
     * {@link Builder}, so a Builder must have been made before.
     */
    public static class PlaylistExpander {
        /**
         * blacklisted is never reset, so it keeps failed urls across expand calls, while each call
         * renews expandedStations. lastFetchedWebpage and checksum describe the last playlist file
         * that was fetched.
         */
        public String lastFetchedWebpage;
        public Set<String> blacklisted = new HashSet<>();
        public long checksum;
        public List<AudioItem> expandedStations = new ArrayList<>();

        private final String id;
        private final String fullName;
        /**
         * Uses PlaylistLoader's states; volatile so the loop sees a cancel made on another thread.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private Playlist playlist;

        public PlaylistExpander(String id, String fullName) {
            this.id = id;
            this.fullName = fullName;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * May be called from another thread; expand() stops at the next entry.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        private synchronized void moveTo(PlaylistLoader.State next) {
            if (!isCancelled()) {
                state = next;
            }
        }

        /**
         * Expands the entries. A playlist that cannot be fetched is added to blacklisted and
         * skipped; other entries are kept as they are.
         * @return this expander; {@link #getPlaylist()} gives the result.
         */
        public PlaylistExpander expand(String[] urls, String[] names, String[] descs, String[] types) {
            // If cancel came first, the state stays CANCELLED, the loop never runs and getPlaylist
            // keeps its previous value.
            moveTo(PlaylistLoader.State.RUNNING);
            Playlist expanded = new Playlist(id, fullName);
            expandedStations = new ArrayList<>();
            // The four arrays are parallel and indexed by urls.length; the cancel check runs
            // before each entry.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                AudioItem.SourceType type = AudioItem.SourceType.fromTrackType(types[i]);
                if (!isPlaylistFile(type, urls[i])) {
                    // Any other entry is copied unchanged, keeping its uri, title, description and
                    // type.
                    expanded.items.add(new AudioItem(urls[i], names[i], descs[i], type));
                    continue;
                }
                String text;
                try {
                    text = fetch(urls[i], expanded.folder);
                } catch (IOException e) {
                    // A failed fetch adds nothing to the playlist for this entry.
                    blacklisted.add(urls[i]);
                    continue;
                }
                lastFetchedWebpage = text;
                CRC32 crc = new CRC32();
                // The CRC32 of the UTF-8 text. Each fetched file overwrites it, so with two
                // playlist entries only the second one's checksum remains.
                crc.update(text.getBytes(StandardCharsets.UTF_8));
                checksum = crc.getValue();
                // The .pls format is chosen from the entry's extension in any case; every other
                // playlist file is parsed as .m3u.
                for (AudioItem station : parse(text, urls[i].toLowerCase(Locale.ROOT).endsWith(".pls"), names[i], descs[i])) {
                    expanded.items.add(station);
                    expandedStations.add(station);
                }
            }
            // A cancel during the loop discards the partial result, so nothing is published.
            if (!isCancelled()) {
                expanded.lastFetchedWebpage = lastFetchedWebpage;
                expanded.blacklisted = blacklisted;
                expanded.checksum = checksum;
                expanded.expandedStations = expandedStations;
                // The first expanded track is current, or -1 when every entry was skipped.
                expanded.currentIndex = expanded.items.isEmpty() ? -1 : 0;
                playlist = expanded;
                moveTo(PlaylistLoader.State.FINISHED);
            }
            return this;
        }

        /**
         * @return the expanded playlist, or null if the expansion was cancelled.
         */
        public Playlist getPlaylist() {
            return playlist;
        }

        private static String fetch(String path, String folder) throws IOException {
            if (!path.startsWith("http://") && !path.startsWith("https://")) {
                // A relative path is opened inside the playlist's assets folder: folder
                // "Audio435548" and path "list.m3u" give "Audio435548/list.m3u".
                return readText(appContext.getAssets().open(folder + "/" + path));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            try {
                // Limits of 15 seconds for connecting and for each read keep an unresponsive
                // server from blocking the expansion indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Only 200 is accepted; any other code, such as 404 or 204, counts as a failed
                // fetch.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(path + ": HTTP " + connection.getResponseCode());
                }
                return readText(connection.getInputStream());
            } finally {
                // Runs after readText has read and closed the stream, or after a failure.
                connection.disconnect();
            }
        }

        /**
         * The streams of an .m3u (titles from #EXTINF) or .pls (FileN, TitleN) playlist. A
         * stream without a title gets the entry's own title.
         */
        private static List<AudioItem> parse(String text, boolean pls, String title, String description) {
            // LinkedHashMaps keep the order in which keys first appear, so stations come out in
            // file order; a repeated .pls key replaces its value in place.
            Map<String, String> urls = new LinkedHashMap<>();
            Map<String, String> titles = new LinkedHashMap<>();
            String extinf = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (pls && eq > 0 && line.regionMatches(true, 0, "File", 0, 4)) {
                    urls.put(line.substring(4, eq).trim(), line.substring(eq + 1).trim());
                } else if (pls && eq > 0 && line.regionMatches(true, 0, "Title", 0, 5)) {
                    titles.put(line.substring(5, eq).trim(), line.substring(eq + 1).trim());
                } else if (!pls && line.startsWith("#EXTINF")) {
                    // "#EXTINF:-1,Jazz FM" gives "Jazz FM", and without a comma the title is null.
                    // It applies only to the next stream line.
                    extinf = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                    // m3u streams are keyed by their count so far, "0", "1" and so on, and get the
                    // pending #EXTINF title, which is then cleared.
                    String key = String.valueOf(urls.size());
                    urls.put(key, line);
                    titles.put(key, extinf);
                    extinf = null;
                }
            }
            List<AudioItem> stations = new ArrayList<>();
            // Only keys with a stream are used, so a .pls TitleN without a FileN is dropped. Every
            // result is a STREAM carrying the entry's description.
            for (Map.Entry<String, String> entry : urls.entrySet()) {
                String name = titles.get(entry.getKey());
                stations.add(new AudioItem(entry.getValue(), name == null || name.isEmpty() ? title : name,
                        description, AudioItem.SourceType.STREAM));
            }
            return stations;
        }
    }

    private static String readText(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        // Reads UTF-8 text and closes the stream. Each line, the last included, ends with a single
        // newline, so CRLF line ends become plain newlines before any checksum is taken.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }
}
