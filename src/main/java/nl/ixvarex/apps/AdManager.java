/*
 * Hides the ad slot of a screen and keeps no ad state, so the screens' calls to load and resume
 * ads leave only an empty, collapsed layout.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad support, which is not rebuilt: no ad network is part of this app, and every
 * screen asks for the option "none". So no ad is ever shown, and the ad layout is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Shows no ad and hides the ad layout.
     * @param adLayout The layout that would hold the ad; may be null.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        // GONE rather than INVISIBLE, so the empty slot takes no room in the screen's layout.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to do: no ad is loaded, so none has to be resumed or reloaded.
     */
    public static void onRestart() {
    }
}
