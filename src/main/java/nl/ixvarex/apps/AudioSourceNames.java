/*
 * Maps screens to numbered audio sources: a source id is a screen's position in
 * R.array.activity_000_classes, and its display name is that activity's manifest label.
 * getSourceId turns a running screen into an id, and getName turns an id back into a label through
 * getLabel.
 */
package nl.ixvarex.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names the audio sources: each screen listed in R.array.activity_000_classes is one source, and
 * its name is the label the manifest gives that activity.
 */
public final class AudioSourceNames {

    private AudioSourceNames() {
    }

    /**
     * @return The index of the context's class in R.array.activity_000_classes, or -1 if it is not
     * listed.
     */
    public static int getSourceId(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches the runtime class's fully qualified name against the array, so a subclass of a
        // listed activity is not found and gives -1.
        return Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /**
     * @return The label of the activity at index sourceId of R.array.activity_000_classes.
     */
    public static String getName(Context context, int sourceId) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // There is no range check here: an id of -1 or one past the array's end throws
        // ArrayIndexOutOfBoundsException.
        return getLabel(context, classes[sourceId]);
    }

    /**
     * @return The label of the named activity of this package, or null if the manifest does not
     * declare it.
     */
    static String getLabel(Context context, String className) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getActivityInfo(new ComponentName(context, className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
