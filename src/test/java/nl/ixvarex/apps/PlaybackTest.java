/*
 * Robolectric tests that play tracks through AudioService from both screens and check what the
 * screen shows against what the service reports. Before every test, registerMedia gives the shadow
 * media player a fixed-length entry for each asset and stream, so any track in the lists can be
 * prepared. Screens come from Host, which binds them to one shared service instance. Every action
 * is followed by a pump, and time moves on the main looper's clock, so track ends and blinking
 * happen without real waiting. The repeat and shuffle modes are checked both in the service and in
 * the shared preferences where they are saved.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback through AudioService from both screens, with the media registered as a device holds it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Every registered track lasts 3000 ms, so elapsing DURATION from a track's start reaches its
     * end.
     */
    private static final int DURATION = 3000;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void registerMedia() throws Exception {
        // An asset is known by its place in the package, as the service opens it with openFd.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each asset is registered under the key the transform builds from its offset. A
        // descriptor the service opens separately for the same asset therefore matches the same
        // media info.
        for (String path : new String[] { "Audio435548/track1.wav", "Audio435548/track2.wav",
                "Audio453945/track1.wav", "Audio453945/track2.wav" }) {
            try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
                // Only the start offset enters the key, so closing this descriptor afterwards does
                // not affect the match.
                media(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
            }
        }
        // Streams are registered by their URI string.
        media(DataSource.toDataSource("http://radio.example.com:8000"));
        media(DataSource.toDataSource("http://jazz.example.com:8000"));
    }

    private static ShadowMediaPlayer.MediaInfo media(DataSource source) {
        // A preparation delay of 0 means a track prepares as soon as the looper runs. The info is
        // returned so a test can schedule an error on it.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        ShadowMediaPlayer.addMediaInfo(source, info);
        return info;
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private static String playing() {
        // The current item is read only while playing, so a paused or stopped service gives null.
        return service().isPlaying() ? service().getCurrentItem().title : null;
    }

    private static void tap(Activity screen, int position) {
        Host.row(screen, position).performClick();
        // The pump after each action delivers the service's start intents and their replies before
        // the test asserts.
        Host.pump();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.pump();
    }

    private static void elapse(long millis) {
        // idleFor advances the shadow clock and runs whatever falls due, such as completions and
        // the screen's timers. pump then delivers any service starts those caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private static boolean showsPause(Activity screen) {
        // Pause shown and play hidden is the playing state of the toggle pair; false means the
        // play button shows.
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    /** Tap, the controls, pause (the time blinks), play on from there, next and previous. */
    private static void playsWithControls(Activity screen, String first, String second) {
        tap(screen, 0);
        assertEquals(first, playing());
        // The title view shows the service's now-playing text, so the two are compared directly.
        assertEquals(service().getNowPlayingText(), title(screen));
        // The seek bar's range is the track length in milliseconds.
        assertEquals(DURATION, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(showsPause(screen));

        elapse(1000);
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertFalse(showsPause(screen));
        // While paused, the current time blinks: its visibility is sampled, then must differ 500
        // ms later.
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        elapse(500);
        assertNotEquals(shown, time.getVisibility());

        click(screen, R.id.play);
        assertEquals(first, playing());
        // Playing after a pause resumes where it stopped, which after 1000 ms of play is at least
        // 1000.
        assertTrue(service().getCurrentPosition() >= 1000);
        elapse(500);
        // Once playing again, the time stops blinking and stays visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(showsPause(screen));

        click(screen, R.id.next);
        assertEquals(second, playing());
        assertEquals(second, title(screen));
        click(screen, R.id.prev);
        assertEquals(first, playing());
    }

    @Test
    public void podcastScreenPlaysATappedTrackWithItsControls() {
        playsWithControls(Host.launch(Audio435548.class, new Intent(app, Audio435548.class)),
                "First episode", "Second episode");
    }

    @Test
    public void radioScreenPlaysATappedTrackWithItsControls() {
        // Waits until the radio list shows its 4 rows before any tap.
        playsWithControls(Host.launch(Audio453945.class, 4), "Station jingle", "Station call");
    }

    @Test
    public void aTrackEndsAsTheRepeatModeSays() {
        Audio435548 screen = Host.launch(Audio435548.class, new Intent(app, Audio435548.class));
        tap(screen, 0);
        // The first press of the repeat indicator selects repeating the current song, as the toast
        // confirms. After DURATION the same track is playing again.
        click(screen, R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        elapse(DURATION);
        assertEquals("First episode", playing());

        // The screen opened again while the service plays: the tracks still play on.
        screen = Robolectric.buildActivity(Audio435548.class, new Intent(app, Audio435548.class)).setup().get();
        // settle lets the new screen bind and fetch its list before time moves on, and the service
        // keeps repeating meanwhile.
        Host.settle();
        elapse(DURATION);
        assertEquals("First episode", playing());
        // Goes through the screen's own menu handling, and the mode reaches the service as
        // ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Row 2 is the podcast list's last row, so with repeat all its end wraps round to First
        // episode.
        tap(screen, 2);
        elapse(DURATION);
        assertEquals("First episode", playing());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // With repeat off, row 1 ends into row 2, Live radio. That track's end then stops the
        // service, because no row follows.
        tap(screen, 1);
        elapse(DURATION);
        assertEquals("Live radio", playing());
        elapse(DURATION);
        assertTrue(service().isStopped());
        assertFalse(showsPause(screen));
        // The mode is saved by enum name in the screens' shared preference file.
        assertEquals("OFF", app.getSharedPreferences("nl.ixvarex.apps.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndIsSaved() {
        Audio453945 screen = Host.launch(Audio453945.class, 4);
        tap(screen, 1);
        // Kept so it can be compared by identity after shuffling.
        AudioItem current = service().getCurrentItem();
        click(screen, R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", app.getSharedPreferences("nl.ixvarex.apps.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // Shuffling keeps the same item object current and does not interrupt playback. The
        // service and its playlist agree on that item.
        assertTrue(current == service().getCurrentItem() && service().isPlaying());
        Playlist playlist = service().getPlaylist();
        assertTrue(current == playlist.getCurrentItem());

        // Next follows the shuffled order: the item after the current index is the one that plays.
        AudioItem following = playlist.getItem(playlist.getCurrentIndex() + 1);
        click(screen, R.id.next);
        assertTrue(following == service().getCurrentItem());
    }

    @Test
    public void anotherScreensPlaylistLeavesTheControlsReset() {
        Audio435548 other = Host.launch(Audio435548.class, new Intent(app, Audio435548.class));
        // Built directly, so its controller can later pause, stop and restart the screen.
        ActivityController<Audio453945> controller = Robolectric.buildActivity(Audio453945.class,
                new Intent(app, Audio453945.class)).setup();
        Audio453945 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        tap(screen, 0);
        assertEquals("Station jingle", title(screen));
        // The radio screen is stopped while the podcast screen plays something else.
        controller.pause().stop();

        tap(other, 1);
        assertEquals("Second episode", playing());
        // On return, the playing track is not from this screen's playlist, so the controls reset:
        // no track, no pause button and a disabled seek bar.
        controller.restart().start().resume();
        Host.settle();
        assertEquals(app.getString(R.string.no_track), title(screen));
        assertFalse(showsPause(screen));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void aMediaErrorMessageReachesTheTitle() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio453945/track2.wav")) {
            // The error fires 1000 ms into track2 of the radio assets. Its two codes go straight
            // to the player's error listener.
            media(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()))
                    .scheduleErrorAtOffset(1000, 1, -1004);
        }
        Audio453945 screen = Host.launch(Audio453945.class, 4);
        tap(screen, 1);
        elapse(1000);
        assertTrue(service().isStopped());
        // The service stops, and the title shows the failure message with the track's title.
        assertEquals("Cannot play Station call", title(screen));
    }

    @Test
    public void playingAnotherPlaylistLoadsItThroughItsManager() {
        Host.launch(Audio453945.class, 4);
        // The saved radio file must exist so that its manager can load it later by file name.
        Host.waitFor(() -> app.getFileStreamPath("Audio453945_playlist.json").exists());
        Audio435548 screen = Host.launch(Audio435548.class, new Intent(app, Audio435548.class));
        tap(screen, 0);

        // Built as another part of the app would build it: the track index, the playlist id, the
        // manager's action prefix and a PendingIntent. The service fires that PendingIntent to
        // load the radio playlist, and Host.pump delivers it.
        Intent play = new Intent("nl.ixvarex.apps.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", 1);
        play.putExtra("nl.ixvarex.apps.extra.PLAYLIST_ID", Audio453945.class.getName());
        play.putExtra("nl.ixvarex.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio453945_PlaylistManager.getActionPrefix());
        play.putExtra("nl.ixvarex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio453945_PlaylistManager.buildLoadIntent(app, "Audio453945_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        Host.waitFor(() -> "Station call".equals(playing()));
        // The service replaced the playing podcast playlist with the radio one, identified by its
        // id.
        assertEquals(Audio453945.class.getName(), service().getPlaylist().id);
    }
}
