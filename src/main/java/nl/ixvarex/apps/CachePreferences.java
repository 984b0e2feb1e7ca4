/*
 * Answers whether storage and network are available for caching. The network check needs the
 * context stored by init, while the storage check reads only Environment's state.
 */
package nl.ixvarex.apps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device conditions for caching. {@link #init} must have run (AudioCacheService does it in
 * onCreate) before {@link #isNetworkAvailable} or {@link AudioCacheMap#getDirectory} are used.
 */
public class CachePreferences {

    static Context context;  // application context

    /** Keeps the application context for the checks that need one. */
    public static void init (Context context) {
        // The application context is kept instead of the caller's, so the static field does not
        // hold on to an activity or service.
        CachePreferences.context = context.getApplicationContext();
    }

    /** True when the shared external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the device has a connected network. */
    public static boolean isNetworkAvailable () {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as unavailable.
        return info != null && info.isConnected();
    }
}
