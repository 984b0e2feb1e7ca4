package nl.ixvarex.apps;

import android.widget.Toast;

    /*
 * Method called when getting track info has failed.
 */
    final class Audio435548$19 implements Runnable {
        final Audio435548 audio;

        Audio435548$19(Audio435548 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is closed before the toast, as on the success paths.
            audio.removeDialog(3);

            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
