/*
 * Gives every playlist screen the same lifecycle: onCreate sets the title and then the subclass's
 * content view, onPostCreate colors the subclass's music controls from the theme once they exist,
 * and onRestart reloads the ad. Subclasses supply the screen list, title, layout, ad switch and
 * coloring. createCommonOptionsMenu turns the screen list into menu entries that each carry an
 * explicit Intent, and onOptionsItemSelected starts that Intent when an entry of the navigation
 * group is picked.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Base of the playlist screens: sets the content layout, the title and the colors of the music
 * controls, adds the entries that open the other screens to the options menu, and loads the ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Group of the options menu entries that open another screen. */
    private static final int NAVIGATION_GROUP = 1;

    /**
     * Tells whether an option, such as the ad network a screen asks for, is on.
     */
    public static class OptionChecker {

        /**
         * @return false for the option "none", true otherwise.
         */
        public boolean isEnabled(Context context, String option) {
            // Comparing the literal against the option means a null option counts as enabled
            // rather than throwing.
            return !"none".equals(option);
        }
    }

    /**
     * @return The class names of all screens, in navigation order.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /**
     * Sets the content view; called from onCreate, so subclasses can look up views right after
     * super.onCreate.
     */
    protected abstract void setContentLayout();

    /**
     * @return Whether ads are on for this screen.
     */
    protected abstract boolean isOptionEnabled();

    /**
     * Colors the music controls.
     * @param backgroundColor The color of the controls panel.
     * @param color The color of the controls.
     */
    protected abstract void applyControlsColors(int backgroundColor, int color);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getActivityTitle());
        setContentLayout();
    }

    /**
     * Subclasses inflate their controls in onCreate, so they are colored here: the panel with the
     * theme's colorPrimary, the controls with the text color of the toolbar theme (of the theme
     * itself if it has no toolbar theme).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 is taken as no toolbar theme, and the control color then comes from this
        // activity's own theme.
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        Context toolbarContext = toolbarTheme != 0 ? ThemeUtils.createThemeContext(this, toolbarTheme) : this;
        // The panel color always comes from this activity's theme; only the control color may come
        // from the toolbar theme context.
        applyControlsColors(ThemeUtils.resolveColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(toolbarContext));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs each time the screen comes back from being stopped, so the ad slot is refreshed
        // without the activity being created again.
        refreshAds();
    }

    /**
     * Loads the ad into R.id.contentAdLayout when ads are on.
     */
    public void refreshAds() {
        if (isOptionEnabled()) {
            // The cast expects R.id.contentAdLayout to be a LinearLayout; when the layout lacks
            // that id, findViewById gives null, which loadAd accepts.
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * Shows the title in the action bar.
     */
    protected void initToolbar(int titleRes) {
        // getSupportActionBar is null when the theme has no action bar, and the title is then left
        // unset.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Adds one entry per other screen of getActivityClasses(), titled with that activity's label.
     * @return true, so the menu is shown.
     */
    public boolean createCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        for (int i = 0; i < classes.length; i++) {
            // The screen showing the menu is matched by its class name and gets no entry for
            // itself.
            if (!classes[i].equals(getClass().getName())) {
                String label = AudioSourceNames.getLabel(this, classes[i]);
                // Screens without a label are left out of the menu.
                if (label != null) {
                    // The item id is the screen's index in getActivityClasses, the group marks the
                    // entry as navigation for onOptionsItemSelected, and the explicit Intent names
                    // the class in this app's package.
                    menu.add(NAVIGATION_GROUP, i, Menu.NONE, label)
                        .setIntent(new Intent().setClassName(this, classes[i]));
                }
            }
        }
        return true;
    }

    /**
     * Starts the screen of a navigation entry.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only navigation entries are handled here; other items, including ones a subclass adds,
        // fall through to the superclass.
        if (item.getGroupId() == NAVIGATION_GROUP) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
