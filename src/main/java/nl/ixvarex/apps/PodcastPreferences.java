/*
 * Reads the player type from the default shared preferences, where it is kept as the enum
 * constant's name.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    /**
     * @return the stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored string that names no PlayerType constant makes valueOf throw
        // IllegalArgumentException; only a missing key falls back to STREAM.
        return PlayerType.valueOf(name);
    }
}
