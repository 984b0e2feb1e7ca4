/*
 * Robolectric tests for the two playlist manager services and the expander they use. The cases
 * cover a first start, saved and stale files, refresh, cancelling, fetching HTTP playlists and
 * handing the list to AudioService. A local-broadcast receiver, registered before each test,
 * records every manager broadcast as a short string, and tests wait on that list through
 * Host.waitFor before checking its order. Managers are driven either by launching a screen or by
 * start, which sends the service intent with the extras a screen would send. The managers' current
 * playlists are static and are cleared in setUp, and saved files are read and rewritten directly
 * as JSON in the app's file directory.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Playlists loaded, expanded, saved and refreshed through the playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Manager intents append action. or broadcast. plus a name to these prefixes, and the shared
     * extras append their name to EXTRA.
     */
    private static final String RADIO = "nl.ixvarex.apps.Audio453945.PlaylistManager.";
    private static final String PODCAST = "nl.ixvarex.apps.Audio435548.PlaylistManager.";
    private static final String EXTRA = "nl.ixvarex.apps.PlaylistManager.extra.";
    /**
     * The file the radio screen saves to and loads from.
     */
    private static final String RADIO_FILE = "Audio453945_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Manager broadcasts as "ACTION STATUS"; for PLAYLIST_LOADED the status stored when it was sent. */
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For PLAYLIST_LOADED, the status the manager stored is read at the moment of receipt,
            // through readStatus for the radio manager and getStoredStatus for the podcast one.
            if (action.endsWith("PLAYLIST_LOADED")) {
                status = (action.startsWith(RADIO) ? Audio453945_PlaylistManager.readStatus(app)
                        : Audio435548_PlaylistManager.getStoredStatus(app)).name();
            }
            // Only the text after the last dot is kept. A loaded broadcast with a stored status of
            // FRESH is recorded as "PLAYLIST_LOADED FRESH"; a broadcast without a status is just
            // its name.
            events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // The held playlists are static, so clearing them forces a launch to load or expand
        // instead of reusing an earlier test's list.
        Audio453945_PlaylistManager.setCurrentPlaylist(null);
        Audio435548_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(RADIO + "broadcast." + name);
            filter.addAction(PODCAST + "broadcast." + name);
        }
        // An intent matches only if the filter holds all of its categories, and the ERROR
        // broadcast sent below carries CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Stops later tests' broadcasts from being recorded into this instance's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Audio453945 launchRadio() {
        return Host.launch(Audio453945.class, new Intent(app, Audio453945.class));
    }

    /** Stops a screen as leaving it does. */
    private static void stop(Activity screen) {
        // Runs onStop alone, which makes the screen save its list, as the following PLAYLIST_SAVED
        // shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
    }

    /** The list the screen shows. */
    private static PlaylistAdapter rows(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Stores a manager's status as a load or refresh that is still running stores it. */
    private void busy(String manager, PlaylistStatus status) {
        // The preference file is named by the prefix without its trailing dot, and STATUS holds
        // the enum name. commit writes at once, so a screen opened next sees the status.
        app.getSharedPreferences(manager.substring(0, manager.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", status.name()).commit();
    }

    private JSONObject read(String name) throws Exception {
        // The file is decoded as UTF-8.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), UTF_8));
    }

    private void write(String name, Object content) throws Exception {
        Files.write(app.getFileStreamPath(name).toPath(), content.toString().getBytes(UTF_8));
    }

    private static Playlist.Builder builder(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // The radio screen's owner and asset path, so a built playlist reads the radio's asset
        // playlist.
        builder.ownerClassName = Audio453945.class.getName();
        builder.playlistPath = "Audio453945/playlist";
        return builder;
    }

    /** Starts a manager with the extras the screens send, over the radio screen's track arrays. */
    private void start(String action, String filename, long maxAge) {
        // The target class follows the prefix: RADIO actions go to Audio453945_PlaylistManager,
        // all others to Audio435548_PlaylistManager.
        Intent intent = new Intent(action, null, app, action.startsWith(RADIO)
                ? Audio453945_PlaylistManager.class : Audio435548_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Both managers get the radio screen's resource arrays, so an expansion yields the radio's
        // four tracks.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio453945_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio453945_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio453945_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio453945_track_types);
        // With this flag an expansion ends in a save, which is why EXPAND yields both EXPANDED and
        // SAVED.
        app.startService(intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void radioFirstStartExpandsAndSavesNextStartLoadsTheSavedListAStaleOneIsExpandedAgain() throws Exception {
        Audio453945 first = launchRadio();
        Host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        // A first start finds no file, so the load reports NOT_FOUND; the list is then expanded
        // from resources and saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, rows(first).getItemCount());
        assertEquals("Example Jazz", rows(first).getItem(3).title);

        // Leaving saves the list again; a title changed in the file shows that the next start reads it.
        stop(first);
        // The fourth event is the save that stopping the screen causes.
        Host.waitFor(() -> events.size() == 4);
        assertEquals("PLAYLIST_SAVED", events.get(3));
        JSONObject saved = read(RADIO_FILE);
        saved.getJSONArray("items").getJSONObject(3).put("title", "Saved Jazz");
        write(RADIO_FILE, saved);
        events.clear();
        Audio453945 next = launchRadio();
        Host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        // A file younger than the maximum age loads as FRESH and is saved again. No expansion
        // runs, so the edited title survives.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED"), events);
        assertEquals("Saved Jazz", rows(next).getItem(3).title);

        // A list saved more than a day ago is stale and expanded again.
        stop(next);
        Host.waitFor(() -> events.size() == 3);
        // 2 × 86400000 = 172800000 ms before now, which is past the one-day limit.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        write(RADIO_FILE, read(RADIO_FILE).put("timestamp", old));
        events.clear();
        Audio453945 later = launchRadio();
        Host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals("Example Jazz", rows(later).getItem(3).title);
        // The new save replaced the old timestamp with a current one.
        assertTrue(read(RADIO_FILE).getLong("timestamp") > old);
    }

    @Test
    public void refreshShowsTheProgressIndicatorUntilExpandedOrAnExpandingError() {
        Audio453945 activity = launchRadio();
        Host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        // The refresh item is taken from the toolbar the screen uses as its action bar.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        events.clear();
        assertTrue(activity.onOptionsItemSelected(refresh));
        // Selecting refresh expands the item's action view, which serves as a progress indicator
        // until PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        Host.waitFor(() -> events.contains("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());

        // Only an expanding error stops it.
        activity.onOptionsItemSelected(refresh);
        for (PlaylistStatus status : Arrays.asList(PlaylistStatus.ERROR_LOADING, PlaylistStatus.ERROR_EXPANDING)) {
            assertTrue(refresh.isActionViewExpanded());
            // sendBroadcastSync delivers at once on this thread. After ERROR_LOADING the loop's
            // next check still finds the indicator expanded, and ERROR_EXPANDING collapses it.
            LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(RADIO + "broadcast.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "STATUS", status.name()));
        }
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void podcastManagerExpandsSavesAndLoadsOrSaysWhyNot() throws Exception {
        // The podcast manager is given an empty radio-built playlist. EXPAND then broadcasts only
        // EXPANDED and SAVED, with no load beforehand.
        Audio435548_PlaylistManager.setCurrentPlaylist(builder(app).build());
        start(PODCAST + "action.EXPAND", "podcast.json", 0);
        Host.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        Playlist playlist = Audio435548_PlaylistManager.getCurrentPlaylist();
        // The mode, current index and an artist are changed after expanding, so the save and
        // reload can be shown to keep them.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.getItem(0).artist = "Artist";
        start(PODCAST + "action.SAVE", "podcast.json", 0);
        Host.waitFor(() -> events.size() == 3);
        // Clearing the held list means only the load below can set getCurrentPlaylist.
        Audio435548_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of one day, 86400000 ms, makes the file just saved count as FRESH.
        start(PODCAST + "action.LOAD", "podcast.json", 86400000L);
        Host.waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED FRESH"), events.subList(2, 4));
        Playlist loaded = Audio435548_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioItem.SourceType.STREAM, loaded.getItem(2).sourceType);
        assertEquals("Artist", loaded.getItem(0).artist);

        // The items array is never closed, so parsing this file fails.
        write("damaged.json", "{\"timestamp\": 1, \"items\": [");
        // A missing file reports NOT_FOUND and a damaged one ERROR_LOADING. Neither replaces the
        // playlist already held.
        start(PODCAST + "action.LOAD", "missing.json", 0);
        start(PODCAST + "action.LOAD", "damaged.json", 0);
        Host.waitFor(() -> events.size() == 6);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"),
                events.subList(4, 6));
        assertSame(loaded, Audio435548_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expanderFetchesHttpPlaylistsAndBlacklistsOnesItCannotFetch() throws Exception {
        String pls = "[playlist]\nFile1=http://one.example.com/\nTitle1=One\nFile2=http://two.example.com/\n";
        String m3u = "#EXTM3U\n#EXTINF:-1,Jazz\nhttp://jazz.example.com/\n";
        // Port 0 lets the system pick a free loopback port, which is read back to form the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.endsWith(".pls") ? pls : m3u).getBytes(UTF_8);
            // Paths starting with /gone still get a body, so their failure shows only in the 404
            // status.
            exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist expanded;
        try {
            // Four entries: an asset kept as it is, a .pls with two stations, a missing .m3u and
            // an .m3u with one station.
            expanded = new Playlist.PlaylistExpander("id", "Audio453945/playlist").expand(
                    new String[] { "track1.wav", base + "/radio.pls", base + "/gone.m3u", base + "/jazz.m3u" },
                    new String[] { "Jingle", "Radio", "Gone", "Jazz list" }, new String[] { "a", "b", "c", "d" },
                    new String[] { "asset", "playlist", "playlist", "playlist" }).getPlaylist();
        } finally {
            server.stop(0);
        }
        // Row 0 is the asset. Rows 1 and 2 are the .pls stations, and row 2 keeps the title Radio
        // because the .pls gives no Title2. Row 3 is the m3u's Jazz, and gone.m3u adds no row.
        assertEquals(4, expanded.size());
        assertEquals("track1.wav http://two.example.com/", expanded.getUri(0) + " " + expanded.getUri(2));
        assertEquals("One Radio Jazz", expanded.getItem(1).title + " " + expanded.getItem(2).title + " "
                + expanded.getItem(3).title);
        // Only the URL that answered 404 is blacklisted.
        assertEquals(Arrays.asList(base + "/gone.m3u"), new ArrayList<>(expanded.blacklisted));
        // The two .pls stations plus the one .m3u station.
        assertEquals(3, expanded.expandedStations.size());
        // The last fetch was jazz.m3u, so its body is stored, and the checksum is the CRC32 of
        // that body's UTF-8 bytes.
        assertEquals(m3u, expanded.lastFetchedWebpage);
        CRC32 crc = new CRC32();
        crc.update(m3u.getBytes(UTF_8));
        assertEquals(crc.getValue(), expanded.checksum);
    }

    @Test
    public void cancelDuringExpansionEndsInCancelledExpanding() throws Exception {
        // reading signals that the expander has reached getAssets; release lets it continue once
        // the cancel has been delivered.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The expander reads the asset playlist through the Builder's context: hold it there.
        Audio453945_PlaylistManager.setCurrentPlaylist(builder(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the expander on this wrapper even when it asks for the
                // application context.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                reading.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getAssets();
            }
        }).build());
        start(RADIO + "action.EXPAND", RADIO_FILE, 0);
        Host.waitFor(() -> reading.getCount() == 0);
        // While the worker is held inside getAssets, the stored status is EXPANDING.
        assertEquals(PlaylistStatus.EXPANDING, Audio453945_PlaylistManager.readStatus(app));
        // CANCEL needs no file name. pump delivers and handles it while the worker is still
        // blocked.
        start(RADIO + "action.CANCEL", null, 0);
        Host.pump();
        release.countDown();
        Host.waitFor(() -> !events.isEmpty());
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio453945_PlaylistManager.readStatus(app));
        // A cancelled expansion saves nothing, so the radio file never appears.
        assertFalse(app.getFileStreamPath(RADIO_FILE).exists());
    }

    @Test
    public void aScreenOpenedWhileItsManagerIsBusyShowsTheListTheManagerHolds() {
        // A full four-track list built from the radio arrays, then held by the podcast manager.
        Playlist held = builder(app).addTracks(app, R.array.Audio453945_track_files, R.array.Audio453945_track_titles,
                R.array.Audio453945_track_descriptions, R.array.Audio453945_track_types).build();
        Audio435548_PlaylistManager.setCurrentPlaylist(held);
        busy(PODCAST, PlaylistStatus.LOADING);
        // With LOADING stored, the screen shows the items of the list the manager holds, and the
        // same objects are compared by identity.
        assertSame(held.getItem(2), rows(Host.launch(Audio435548.class, new Intent(app, Audio435548.class))).getItem(2));

        // The radio screen's first start expanded its list; a refresh still runs as the screen opens again.
        launchRadio();
        Host.waitFor(() -> events.contains("PLAYLIST_SAVED"));
        // The same check for the radio screen, this time with an EXPANDING status stored.
        busy(RADIO, PlaylistStatus.EXPANDING);
        assertSame(Audio453945_PlaylistManager.getCurrentPlaylist().getItem(3), rows(launchRadio()).getItem(3));
    }

    @Test
    public void expandingHandsTheExpandedListToTheServiceThatPlaysTheList() {
        AudioService service = Host.service(AudioService.class);
        for (String manager : new String[] { PODCAST, RADIO }) {
            // The service and both managers share one empty list, so each expansion must replace
            // the list the service holds.
            Playlist shell = builder(app).build();
            service.setPlaylist(shell);
            Audio435548_PlaylistManager.setCurrentPlaylist(shell);
            Audio453945_PlaylistManager.setCurrentPlaylist(shell);
            events.clear();
            // An empty file name still expands, and the test waits only for EXPANDED.
            start(manager + "action.EXPAND", "", 0);
            Host.waitFor(() -> events.contains("PLAYLIST_EXPANDED"));
            // After expansion, the service holds the manager's own expanded playlist object, with
            // the radio's four tracks.
            assertSame(manager.equals(PODCAST) ? Audio435548_PlaylistManager.getCurrentPlaylist()
                    : Audio453945_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
            assertEquals(4, service.getPlaylist().size());
        }
    }
}
