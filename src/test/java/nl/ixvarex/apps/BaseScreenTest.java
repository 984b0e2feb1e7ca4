/*
 * Robolectric tests that drive both screens, Audio435548 and Audio453945, through their options
 * and context menus, then check the intents, views and toasts that result. Every screen is
 * launched through Host, so the bound services are in place and start-up work has run before any
 * menu is built. optionsMenu imitates the action bar by creating and then preparing a fresh
 * MenuBuilder. Shared text is read back from the next started activity, so each share must be
 * followed by exactly one sharedText call.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the base screen gives both screens: navigation, the options menu, share and the controls' colours. */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {
    /**
     * The URI of the podcast list's third row. The live-stream share texts end with it, and the
     * remote-track test registers media under it so the shadow player can prepare it.
     */
    private static final String STREAM = "http://radio.example.com:8000";

    private static <T extends Activity> T launch(Class<T> screen) {
        // Going through Host rather than Robolectric directly binds the services and settles
        // start-up, so the adapter and menus are filled before a test reads them.
        return Host.launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The options menu as the action bar builds and prepares it. */
    private static Menu optionsMenu(Activity activity) {
        // A new menu on every call, so the checks reflect the screen's current state. Create adds
        // the entries and prepare then applies state such as checks, in the order the action bar
        // uses.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String sharedText(Activity activity) {
        // getNextStartedActivity consumes the recorded intent, so a second share in the same test
        // reads its own intent. A share that starts nothing leaves sent null, and the test fails
        // here.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static PlaylistAdapter adapter(Activity activity) {
        // Tests change the items in place to alter what share reports, without reloading the
        // playlist.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** Long-presses a row and picks "Share" from its context menu. */
    private static String shareRow(Activity activity, int position) {
        // The context menu comes from the laid-out row, so the position must be on screen. A true
        // result means the screen handled Share.
        assertTrue(activity.onContextItemSelected(Host.contextEntry(activity, position, "Share")));
        return sharedText(activity);
    }

    @Test
    public void navigationEntryOpensTheOtherScreen() {
        Audio435548 podcast = launch(Audio435548.class);
        Menu menu = optionsMenu(podcast);
        // The podcast screen offers no entry for itself, only one for the other screen.
        assertNull(Host.entry(menu, "Podcast"));
        assertTrue(podcast.onOptionsItemSelected(Host.entry(menu, "Radio")));
        Intent started = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Audio453945.class.getName(), started.getComponent().getClassName());

        // Relaunched with exactly the intent the podcast screen started, so the radio screen is
        // checked as navigation opens it.
        Audio453945 radio = Host.launch(Audio453945.class, started);
        assertEquals("Radio", radio.getSupportActionBar().getTitle().toString());
        assertTrue(radio.onOptionsItemSelected(Host.entry(optionsMenu(radio), "Podcast")));
        assertEquals(Audio435548.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void controlsTakeTheThemeColoursAndNoAdIsShown() {
        Audio435548 podcast = launch(Audio435548.class);
        // Both colours are compared as exact ARGB values. The ad layout must be GONE, not merely
        // invisible, so it takes no space.
        assertEquals(0xFF3F51B5, ((ColorDrawable) podcast.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) podcast.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(View.GONE, podcast.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void shareTellsThisPlaylistsTrackWithArtistAlbumAndYear() {
        Audio435548 podcast = launch(Audio435548.class);
        // With nothing played yet, the menu Share reports row 0. Filling that row's fields
        // therefore shapes the share text.
        AudioItem first = adapter(podcast).getItem(0);
        first.artist = "Artist";
        first.album = "Album";
        first.year = "2001";
        assertTrue(podcast.onOptionsItemSelected(optionsMenu(podcast).findItem(R.id.share)));
        // The filled fields go inside the parentheses in the order artist, album, year, separated
        // by a comma and a space.
        assertEquals("Listening to First episode (Artist, Album, 2001)", sharedText(podcast));

        AudioItem second = adapter(podcast).getItem(1);
        second.album = "Album";
        second.year = "2001";
        // With no artist, only album and year appear. Clearing the album as well leaves (2001),
        // with no stray commas.
        assertEquals("Listening to Second episode (Album, 2001)", shareRow(podcast, 1));
        second.album = null;
        assertEquals("Listening to Second episode (2001)", shareRow(podcast, 1));
        // Row 2 has none of the three fields, so no parentheses appear, and its URI follows the
        // title instead.
        assertEquals("Listening to Live radio " + STREAM, shareRow(podcast, 2));
    }

    @Test
    public void shareTellsTheServicesRemoteTrackWithItsUri() {
        // The shadow player prepares only data sources it holds media info for. Here the stream is
        // given 60000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio435548 podcast = launch(Audio435548.class);
        adapter(podcast).getItem(2).artist = "DJ";
        // Clicking the row hands the track to AudioService. The share text then comes from the
        // service's loaded item: artist, a dash, the title, then the URI.
        Host.row(podcast, 2).performClick();
        AudioService service = Host.service(AudioService.class);
        // Loading finishes asynchronously, so the test pumps until the service reports the track
        // loaded before sharing.
        Host.waitFor(service::isTrackLoaded);
        assertTrue(podcast.onOptionsItemSelected(optionsMenu(podcast).findItem(R.id.share)));
        assertEquals("Listening to DJ - Live radio " + STREAM, sharedText(podcast));
    }

    @Test
    public void shareWithNothingPlayingNamesTheSource() {
        // Just created: the playlist manager has not answered yet and no service is bound.
        Audio453945 radio = Robolectric.buildActivity(Audio453945.class).create().get();
        // With neither a playlist nor a bound service, Share falls back to the name the radio
        // action bar shows.
        assertTrue(radio.onOptionsItemSelected(optionsMenu(radio).findItem(R.id.share)));
        assertEquals("Listening to Radio", sharedText(radio));
    }

    @Test
    public void menuChecksFollowTheSavedModes() {
        Audio435548 podcast = launch(Audio435548.class);
        Menu menu = optionsMenu(podcast);
        // Both modes start as off when nothing has been saved.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        podcast.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        podcast.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // The same menu object is reused, so prepare must run again before the new checks show.
        podcast.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // The other screen reads the same saved modes, and its choice shows here.
        Audio453945 radio = launch(Audio453945.class);
        Menu radioMenu = optionsMenu(radio);
        assertTrue(radioMenu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(radioMenu.findItem(R.id.repeat_mode_single).isChecked());
        radio.onOptionsItemSelected(radioMenu.findItem(R.id.repeat_mode_all));
        // Preparing the podcast menu again shows the mode chosen on the radio screen.
        podcast.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // With nothing playing, the entry is still handled and the user is told only by a toast.
        assertTrue(podcast.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }
}
