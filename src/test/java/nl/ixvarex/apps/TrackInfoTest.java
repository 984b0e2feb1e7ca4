/*
 * Tests the context menu's track-info flow on both audio screens: picking the entry shows the
 * progress dialog, a background task gathers the track's details, and the track-info dialog then
 * shows them. File tracks get metadata planted in ShadowMediaMetadataRetriever, keyed by the
 * asset's offset. Stream status comes from a local RadioServer, reached by pointing the JVM-wide
 * http proxy properties at it, and tearDown clears those properties and stops the server. The
 * ManagedDialogs shadow records each shown dialog by id, which is how the helpers find both
 * dialogs.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import nl.ixvarex.apps.stubs.RadioServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The context menu's "Track info": the progress dialog (id 3), then the track-info dialog (id 2). The extra
 * (empty) instrumented package gives the class a sandbox of its own, where every Activity gets the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "nl.ixvarex.apps.trackinfo")
public class TrackInfoTest {
    /**
     * Robolectric's showDialog prepares a dialog only when it creates it, and its removeDialog leaves it up: this
     * runs the platform's managed dialogs, as a device does, and keeps each id's dialog.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The dialog last shown for each id; an id that was never shown maps to nothing.
         */
        private final Map<Integer, Dialog> dialogs = new HashMap<>();

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // Runs the real Activity.showDialog, which creates a dialog once per id and prepares
            // it on every show, then records the dialog that has just become the latest.
            boolean shown = reflector(Platform.class, realActivity).showDialog(id, args);
            dialogs.put(id, ShadowDialog.getLatestDialog());
            return shown;
        }

        @Implementation
        protected void removeDialog(int id) {
            // The real removeDialog dismisses and forgets the dialog, so the next showDialog for
            // that id builds a new one; the map entry stays until it is replaced.
            reflector(Platform.class, realActivity).removeDialog(id);
        }

        @Override
        public Dialog getDialogById(int id) {
            // Null for an id never shown, which cancellingTheProgressDialogCancelsTheTask relies
            // on for id 2.
            return dialogs.get(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    private RadioServer server;

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide; if they were left set, a later test's http would
        // still go through this test's port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop();
        }
    }

    /** Long-presses a row and picks "Track info": the progress dialog comes up; returns it. */
    private static Dialog requestTrackInfo(Activity activity, int position) {
        String label = activity.getString(R.string.audio_context_menu_track_info);
        // The activity must report the item as handled.
        assertTrue(activity.onContextItemSelected(Host.contextEntry(activity, position, label)));
        Dialog progress = shadowOf(activity).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Requests a row's track info and returns the track-info dialog, once the progress dialog has gone. */
    private static Dialog trackInfo(Activity activity, int position) {
        Dialog progress = requestTrackInfo(activity, position);
        // The progress dialog closes when the task finishes, and only then is the track-info
        // dialog shown.
        Host.waitFor(() -> !progress.isShowing());
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text of a row, or null when the row (heading and text) is hidden. */
    private static String row(Dialog dialog, int heading, int text) {
        TextView view = dialog.findViewById(text);
        // Heading and text must share visibility, so a shown heading over a hidden text fails the
        // test.
        assertEquals(view.getVisibility(), dialog.findViewById(heading).getVisibility());
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    private static String status(Dialog dialog) {
        return row(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /** Tags an asset as a device's file would be tagged (descriptors are told apart by their offset). */
    private static void tag(Activity activity, String asset, String artist, String album, String year)
            throws Exception {
        // Descriptors become keys of the form asset@offset: assets of one package differ by start
        // offset, so an asset starting at offset 1024 is keyed asset@1024.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opened only to learn the start offset, then closed at once.
        try (AssetFileDescriptor fd = activity.getAssets().openFd(asset)) {
            DataSource source = DataSource.toDataSource("asset@" + fd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
        }
    }

    private void startRadioServer() throws Exception {
        server = new RadioServer();
        // assertStatus expects exactly these counts in the status text: "Listeners: 7 (5 unique)".
        server.currentListeners = 7;
        server.uniqueListeners = 5;
        System.setProperty("http.proxyHost", "127.0.0.1");
        // start(0) binds a free port and returns it; the app's http requests then go through this
        // server as a proxy, whatever host the stream url names.
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }

    /** Stream urls then reach a closed port: no status page. */
    private static void proxyToNothing() throws Exception {
        // The port is bound and then released on leaving the block, so nothing listens on it and
        // every status fetch fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    private static void assertStatus(Dialog dialog, String title) {
        // The title and status texts are joined with the platform line separator, so the expected
        // strings use it too.
        String nl = System.getProperty("line.separator");
        // The title row holds the track's title, a blank line, then the song the server reports.
        assertEquals(title + nl + nl + "Stand-in Artist - Stand-in Song", title(dialog));
        assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 3" + nl
                + "Maximum listeners: 32" + nl + "Bitrate: 128 kbps", status(dialog));
        // A stream shows no artist row.
        assertNull(row(dialog, R.id.artist_heading, R.id.artist_text));
    }

    @Test
    public void podcastFileTrackShowsItsMetadataAndHidesEmptyRows() throws Exception {
        Audio435548 activity = Host.launch(Audio435548.class, 3);
        // Only row 0's asset is tagged; row 1's asset has no metadata, so its rows stay hidden.
        tag(activity, "Audio435548/track1.wav", "Tone Artist", "Tone Album", "2021");

        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Second episode", title(dialog));
        assertNull(row(dialog, R.id.artist_heading, R.id.artist_text));
        assertNull(row(dialog, R.id.album_heading, R.id.album_text));
        assertNull(row(dialog, R.id.year_heading, R.id.year_text));
        // A file track has no status row.
        assertNull(status(dialog));
        assertEquals("Another short tone.", row(dialog, R.id.description_heading, R.id.description_text));
        close(dialog);

        // The dialog is reused: rows hidden for the last track come back for this one.
        dialog = trackInfo(activity, 0);
        assertEquals("First episode", title(dialog));
        assertEquals("Tone Artist", row(dialog, R.id.artist_heading, R.id.artist_text));
        assertEquals("Tone Album", row(dialog, R.id.album_heading, R.id.album_text));
        assertEquals("2021", row(dialog, R.id.year_heading, R.id.year_text));
        assertNull(status(dialog));
    }

    @Test
    public void radioFileTrackShowsItsMetadata() throws Exception {
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        // A null album leaves the album row hidden while the artist and year rows show.
        tag(activity, "Audio453945/track2.wav", "Call Artist", null, "1999");

        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Station call", title(dialog));
        assertEquals("Call Artist", row(dialog, R.id.artist_heading, R.id.artist_text));
        assertNull(row(dialog, R.id.album_heading, R.id.album_text));
        assertEquals("1999", row(dialog, R.id.year_heading, R.id.year_text));
        assertEquals("Another short tone.", row(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void podcastLiveStreamShowsTheServersStatus() throws Exception {
        // The server is up before launch, so the stream's fetch finds it.
        startRadioServer();
        Audio435548 activity = Host.launch(Audio435548.class, 3);

        Dialog dialog = trackInfo(activity, 2);
        assertStatus(dialog, "Live radio");
        assertEquals("The live stream of the station.",
                row(dialog, R.id.description_heading, R.id.description_text));
    }

    @Test
    public void podcastStreamWithoutStatusPageShowsTitleOnlyAndIsNotFetchedAgain() throws Exception {
        proxyToNothing();
        Audio435548 activity = Host.launch(Audio435548.class, 3);

        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Live radio", title(dialog));
        assertNull(status(dialog));
        assertEquals("The live stream of the station.",
                row(dialog, R.id.description_heading, R.id.description_text));
        close(dialog);

        // The server is up now, but the stream's uri is remembered: no second fetch.
        startRadioServer();
        // The server is up now, but the status row stays hidden because the failed stream is not
        // fetched again.
        dialog = trackInfo(activity, 2);
        assertEquals("Live radio", title(dialog));
        assertNull(status(dialog));
    }

    @Test
    public void radioStationWithoutStatusPageIsNotFetchedAgainButOtherStationsAre() throws Exception {
        proxyToNothing();
        Audio453945 activity = Host.launch(Audio453945.class, 4);

        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Example Radio", title(dialog));
        assertNull(status(dialog));
        close(dialog);

        // Only station 2 failed earlier, so station 3 is fetched now and gets the server's status.
        startRadioServer();
        dialog = trackInfo(activity, 2);
        assertEquals("Example Radio", title(dialog));
        assertNull(status(dialog));
        close(dialog);

        assertStatus(trackInfo(activity, 3), "Example Jazz");
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        proxyToNothing();
        Audio435548 activity = Host.launch(Audio435548.class, 3);
        List<Runnable> held = new ArrayList<>();
        // Background work is queued in held rather than run, so the task cannot finish before it
        // is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        Dialog progress = requestTrackInfo(activity, 2);
        // The activity's running track-info task, read from its field.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.pendingTask;
        // Cancelling the dialog, as the back key does, must cancel the task.
        progress.cancel();
        Host.pump();
        assertTrue(task.isCancelled());

        // A task that was not cancelled would run now and open the track-info dialog.
        held.forEach(Runnable::run);
        // Host.settle lets anything the held work posted be delivered before the check.
        Host.settle();
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void radioAssetTrackAskedForAsTheScreenTurnsShowsItsInfoOnTheTurnedScreen() {
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        // Task work is queued and never run, so the first screen's task never finishes.
        ShadowPausedAsyncTask.overrideExecutor(new ArrayList<Runnable>()::add);
        requestTrackInfo(activity, 0);
        Bundle state = new Bundle();
        // The state is saved while the progress dialog is showing, so the managed dialog is saved
        // with it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);

        // The turned screen restores the progress dialog before its playlist manager has answered.
        Audio453945 turned = Robolectric.buildActivity(Audio453945.class).setup(state).get();
        // The new screen must show row 0's info in dialog 2 even though the first screen's task
        // never ran.
        Host.settle();
        Dialog dialog = shadowOf(turned).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Station jingle", title(dialog));
    }
}
