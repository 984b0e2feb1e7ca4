/*
 * Wraps obtainStyledAttributes for single theme attributes: each lookup builds a one-element
 * attribute array, reads index 0 with a fallback and recycles the TypedArray.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Lookups of theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the context's theme gives the reference attribute attr, or 0 if the
     * theme does not set it.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int resId = a.getResourceId(0, 0);
        // Recycled before returning because the TypedArray goes back to a shared pool; it must not
        // be read after this.
        a.recycle();
        return resId;
    }

    /**
     * @return A context whose theme is the context's theme with themeRes applied over it.
     */
    public static Context createThemeContext(Context context, int themeRes) {
        // The wrapper keeps the base context for everything but the theme, so the color lookups
        // here, run on it, see themeRes's values.
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * @return The android:textColorPrimary of the context's theme (black if it has none).
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return The android:textColorSecondary of the context's theme, or primaryColor if the theme
     * has none.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        return getColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    /**
     * @return The color the context's theme gives the attribute attr (0 if it has none).
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** A color state list gives its default color. */
    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Without an entry for attr, defaultColor comes back: Color.BLACK for primary text, the
        // given primary color for secondary text, and 0 in resolveColor.
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
