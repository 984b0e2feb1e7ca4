/*
 * Runs the cache service end to end under Robolectric. A loopback HttpServer, set as the JVM's
 * http proxy, answers every http url, so episode() can point playlist rows at made-up podcast
 * urls. Each test opens a screen through Host and picks context-menu actions with select(). It
 * then polls with Host.waitFor until the service's CacheItem state, the files on disk and the
 * broadcasts collected in heard agree. The last three tests seed AudioCacheMap files or the
 * in-process map to check how a launch reconciles, merges and re-saves them.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static nl.ixvarex.apps.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Downloads, cancel, delete and the saved cache map of AudioCacheService, driven from the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * 60000 zero bytes, served in two halves of 30000; a downloaded file of exactly this length
     * shows that both halves arrived.
     */
    private static final byte[] AUDIO = new byte[60000];
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counted down once, by the cancel test or in tearDown; until then a /slow request stalls
     * after its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Action suffixes in arrival order; the tests wait on them and clear them between saves.
     */
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;

    /** The stand-in web host (the JVM's http proxy): "*.html" is a page, "/slow*" stalls halfway, else audio. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            byte[] body = page ? "<html><body>Not audio</body></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so a reader cut off after the first half sees
            // a short body rather than a complete one.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                // Flushed so the client already has the first half while the handler waits, which
                // lets the cancel test see DOWNLOADING.
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 s, so a handler whose test never counts down still
                    // finishes.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // HttpURLConnection sends every http request through this proxy, so any host name, such as
        // podcast.example.com, reaches the loopback server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Marks external storage as mounted so the cache can write under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);  // the registry outlives a test
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps only the last part: "nl.ixvarex.apps.AudioCache.broadcast.SAVED" becomes
                // "SAVED".
                heard.add(intent.getAction().replace("nl.ixvarex.apps.AudioCache.broadcast.", ""));
            }
        }, filter("SAVED", "DELETED", "ERROR"));
    }

    @After
    public void tearDown() {
        // Releases any stalled /slow handler before the server stops, and clears the proxy so
        // later tests connect directly.
        release.countDown();
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction("nl.ixvarex.apps.AudioCache.broadcast." + name);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT; a filter without it would not match
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Turns the row's track into a podcast episode on the web, which the shipped data lacks. */
    private static String episode(Activity screen, int position, String path) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(position);
        item.uri = "http://podcast.example.com" + path;
        item.sourceType = AudioItem.SourceType.FILE;
        // The returned uri is the key the tests then query the cache with.
        return item.uri;
    }

    /** A context menu choice as the screens read it: the group is the action, the id the row. */
    private static void select(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // assertTrue fails the test when the screen does not handle the choice; Host.pump then
        // lets the work it queued run before the test goes on.
        assertTrue(screen.onContextItemSelected(item));
        Host.pump();
    }

    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadEndsDownloadedInTheCacheFolderAndTheSavedMapLoadsBack() {
        Audio435548 screen = Host.launch(Audio435548.class, 3);
        String uri = episode(screen, 0, "/episode1.mp3");
        select(screen, 12, 0);
        // Waits for both the state and the SAVED broadcast, so the map has been written before the
        // restart below reads it back.
        Host.waitFor(() -> cache().getItem(uri).state == DOWNLOADED && heard.contains("SAVED"));
        File file = new File(cache().getFilePath(uri));
        assertTrue(cache().isCached(uri));
        assertEquals(new File(context.getExternalFilesDir(null), "audio_cache"), file.getParentFile());
        assertEquals(AUDIO.length, file.length());
        // A finished download leaves no foreground service running.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // the app starts anew: no map in memory, the saved one is read back
        Host.reset(RuntimeEnvironment.getApplication());
        // Clearing the in-process map makes the relaunched screen read audio_cache.dat.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Host.launch(Audio435548.class, 3);
        Host.waitFor(() -> cache().isCached(uri));
        assertEquals(file.getPath(), cache().getFilePath(uri));
        assertEquals(DOWNLOADED, cache().getItem(uri).state);
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() {
        Audio435548 screen = Host.launch(Audio435548.class, 3);
        String uri = episode(screen, 1, "/episode2.mp3");
        // Registers a 1000 ms duration with no preparation delay for the uri, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Host.service(AudioService.class);
        select(screen, 11, 1);
        // Only the player state is polled; the cache is checked after playback has reached
        // Playing.
        Host.waitFor(() -> player.getState() == AudioService.PlaybackState.Playing);
        assertEquals(uri, player.getCurrentItem().uri);
        assertTrue(cache().isCached(uri));
    }

    @Test
    public void htmlAnswerIsRefusedAsAnErrorAndNotPlayed() {
        Audio435548 screen = Host.launch(Audio435548.class, 3);
        // The .html path makes the server answer with a text/html page instead of audio.
        String uri = episode(screen, 0, "/episode.html");
        select(screen, 11, 0);
        Host.waitFor(() -> cache().getItem(uri).state == ERROR);
        // Lets work still queued after the ERROR state run before the broadcasts, the file and the
        // player are checked.
        Host.settle();
        assertTrue(heard.contains("ERROR"));
        assertFalse(cache().isCached(uri));
        // Nothing stays on disk at the path the service uses for the track.
        assertFalse(new File(cache().getFilePath(uri)).exists());
        assertNull(Host.service(AudioService.class).getCurrentItem());
    }

    @Test
    public void cancelStopsARunningDownloadAsCancelled() {
        Audio453945 screen = Host.launch(Audio453945.class, 4);
        String uri = episode(screen, 0, "/slow.mp3");
        select(screen, 12, 0);
        // The /slow handler holds the second half back, so the download stays in DOWNLOADING until
        // release.
        Host.waitFor(() -> cache().getItem(uri).state == DOWNLOADING);
        select(screen, 13, 0);
        // Released only after the cancel, so the blocked read returns and the download can end as
        // CANCELLED.
        release.countDown();
        Host.waitFor(() -> cache().getItem(uri).state == CANCELLED);
        assertFalse(cache().isCached(uri));
        // The partly written file is removed too.
        assertFalse(new File(cache().getFilePath(uri)).exists());
    }

    @Test
    public void cachedFileIsKeptWhenAskedAgainAndRemovedOnDelete() {
        Audio453945 screen = Host.launch(Audio453945.class, 4);
        String kept = episode(screen, 0, "/episode1.mp3");
        String gone = episode(screen, 1, "/episode2.mp3");
        // Called directly on the service, not through the menu, to get both tracks cached first.
        cache().downloadFile(kept);
        cache().downloadFile(gone);
        Host.waitFor(() -> cache().isCached(kept) && cache().isCached(gone));
        File file = new File(cache().getFilePath(kept));
        select(screen, 12, 0);  // already cached: nothing to download, so no foreground is held
        assertTrue(file.exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // The second file is removed first, so delete has to cope with a tracked entry whose file
        // is already gone.
        assertTrue(new File(cache().getFilePath(gone)).delete());  // removed behind the cache's back

        select(screen, 19, 0);
        select(screen, 19, 1);
        Host.waitFor(() -> !file.exists() && heard.contains("DELETED"));
        for (String uri : new String[] { kept, gone }) {
            assertFalse(cache().isCached(uri));
            // After a delete the entry is still tracked, back in READY, rather than dropped.
            assertEquals(READY, cache().getItem(uri).state);
        }
    }

    @Test
    public void cacheStateTaskBringsTheKeptMapInLineWithFilesAndPlayer() {
        // putCacheMap installs this map as the one already in memory, so the launch starts from it
        // instead of from a file.
        AudioCacheMap kept = new AudioCacheMap(null);  // a map this process already holds
        // The path was never written: the entry claims a download whose file does not exist.
        kept.setFilePath("track1.wav", new File(context.getFilesDir(), "gone.wav").getPath());
        kept.setDownloaded("track1.wav", true);
        // The entry is PLAYING with no player running, and the launch has to bring it back to
        // STOPPED.
        kept.setStatus("track2.wav", PLAYING);
        AudioCacheService.putCacheMap("audio_cache.dat", kept);
        Host.launch(Audio435548.class, 3);
        Host.waitFor(() -> !cache().isCached("track1.wav") && cache().getItem("track2.wav").state == STOPPED);
    }

    @Test
    public void mergeLoadTakesTheOldScreenCacheFileIntoTheCurrentMapAndDeletesIt() throws Exception {
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("http://podcast.example.com/new.mp3", STOPPED);
        // The current map is saved under the shared name, the old one under the screen's own file
        // name.
        AudioCacheMap.write(context, "audio_cache.dat", current);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://podcast.example.com/old.mp3", "/old.mp3");
        old.setDownloaded("http://podcast.example.com/old.mp3", true);
        old.setPosition("http://podcast.example.com/old.mp3", 4200);
        old.setStatus("http://podcast.example.com/old.mp3", PAUSED);
        AudioCacheMap.write(context, "Audio435548_cache.dat", old);

        Host.launch(Audio435548.class, 3);
        File oldFile = context.getFileStreamPath("Audio435548_cache.dat");
        // The merge is done once the old entry is tracked and the old screen file is gone.
        Host.waitFor(() -> cache().isTracked("http://podcast.example.com/old.mp3") && !oldFile.exists());
        CacheItem item = cache().getItem("http://podcast.example.com/old.mp3");
        // Every field of the old entry comes over unchanged: state, position, file path and
        // downloaded flag.
        assertEquals(PAUSED, item.state);
        assertEquals(4200, item.position);
        assertEquals("/old.mp3", item.filePath);
        assertTrue(item.downloaded);
        // Entries already in the current map survive the merge.
        assertEquals(STOPPED, cache().getItem("http://podcast.example.com/new.mp3").state);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveOfChanges() throws Exception {
        Host.launch(Audio435548.class, 3);
        File saved = context.getFileStreamPath("audio_cache.dat");
        // Deleted so that its reappearance marks the moment the saver has written.
        saved.delete();
        Intent save = new Intent("nl.ixvarex.apps.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        // track1 changes before the save starts, so it is part of what that save writes.
        cache().setStatus("track1.wav", PAUSED);
        cache().onStartCommand(save, 0, 1);
        // The saver has written the map, but its SAVED broadcast has not reached the cache service yet.
        Host.service(AudioCacheSaver.class).onStartCommand(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService(), 0, 1);
        // Polls up to 5 s for the file to appear; the extra 5 ms sleep then places the next change
        // after the write.
        for (long end = System.currentTimeMillis() + 5000; !saved.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
        Thread.sleep(5);
        // This change lands after the map was written but before the SAVED broadcast reached the
        // cache service, so the first save does not hold it.
        cache().setStatus("track2.wav", PAUSED);
        Host.waitFor(() -> heard.contains("SAVED"));

        heard.clear();
        // A second save with ONLY_IF_CHANGED must still write, and the file read back must hold
        // track2 as PAUSED.
        cache().onStartCommand(save.putExtra("nl.ixvarex.apps.extra.ONLY_IF_CHANGED", true), 0, 2);
        Host.waitFor(() -> heard.contains("SAVED"));
        assertEquals(PAUSED, AudioCacheMap.read(context, "audio_cache.dat").getStatus("track2.wav"));
    }
}
