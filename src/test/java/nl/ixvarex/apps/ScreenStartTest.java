/*
 * Launches each audio screen and checks what it shows before anything plays: the recycler's row
 * count and row titles, the action bar title and the player controls. rowTitle reads the
 * title_text view of the row that Host.row returns, so the assertions check the rendered text
 * rather than adapter data. The podcast screen is launched from a plain intent for its class, and
 * the radio screen through Host.launch with an int, as in the other tests.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Each screen starts with its track rows and the music controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private static String rowTitle(Activity activity, int position) {
        return ((TextView) Host.row(activity, position).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void podcastScreenShowsItsTracksAndControls() {
        Audio435548 activity = Host.launch(Audio435548.class,
                new Intent(RuntimeEnvironment.getApplication(), Audio435548.class));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First episode", rowTitle(activity, 0));
        assertEquals("Live radio", rowTitle(activity, 2));
        assertEquals("Podcast", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.play));
        // With nothing playing, the track title shows the no_track string.
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void radioScreenStartsWithItsExpandedPlaylist() {
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        // Rows 2 and 3 are the entries of the expanded playlist, each shown as its own row.
        assertEquals("Example Radio", rowTitle(activity, 2));
        assertEquals("Example Jazz", rowTitle(activity, 3));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }
}
