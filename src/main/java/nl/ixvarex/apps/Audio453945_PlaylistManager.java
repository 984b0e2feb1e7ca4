package nl.ixvarex.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio453945_PlaylistManager extends IntentService {
    // Field for reference to broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Field which keeps track of the playlist to be saved
    private static Playlist currentPlaylist;

    // Fields for loading a playlist
    private volatile boolean cancelled; // User cancelled the process of loading & expanding

    // Fields for playlist expansion
    private volatile Playlist.PlaylistLoader loader; // Loader
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander; // Expander

    // Field which keeps track of the current status of the (background) processes
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Package-level helper method
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // Create intent
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio453945_PlaylistManager.class);

        // Add playlist file name
        intent.putExtra(EXTRA_FILENAME, filename);

        // Add max age of the playlist in milliseconds (0: always load)
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Return the intent
        return intent;
    }

    /**
     * Package-level helper method
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Status is read from shared preferences rather than the service field, so callers can
        // query it without a reference to a running service instance.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-level helper method
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-level helper method
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Package-level helper method
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared with callers in the
        // same process.
        return currentPlaylist;
    }

    /**
     * Package-level helper method
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio453945_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Package-level helper method
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Initialize the return variable
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        // Read from the shared preferences
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant therefore breaks reading a value stored under the old
            // name.
            rv = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        // Return result
        return rv;
    }

    /**
     * Package-level helper method
     */
    static String getActionPrefix() {
        // Lets receivers recognise every broadcast action of this service by its common prefix.
        return PLAYLISTMANAGER_ACTION_PREFIX;
    }

    /**
     * A constructor is required, and must call the super <code>IntentService(String)</code>
     * constructor with a name for the worker thread.
     */
    public Audio453945_PlaylistManager() {
        super("Audio453945_PlaylistManager");
    }

    /**
     *
     * Prepare for usage of Broadcast
     */
    @Override
    public void onCreate() {
        // LocalBroadcastManager keeps every broadcast from this service inside the app process.
        super.onCreate();
        // Initialize the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tell the playlist loader that it has to quit
     */
    @Override
    public void onDestroy() {
        // Interrupt a running loader (unless saving) or expander
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader field also holds the writer created by savePlaylist, so it is left alone
            // while SAVING and a pending write is not marked cancelled.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED; // Loader
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // Expander
        }

        // Execute immediate...
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null intent; such a request is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist (sets PlaylistStatus appropriately)
                setStatus(PlaylistStatus.LOADING);

                // Retrieve the file name from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86400000 ms) is rejected as
                // stale. buildLoadIntent always sends 0, which forces a load.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename is an error. broadcastError then leaves out
                // EXTRA_FILENAME when the name is null.
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeInMs);
                    // Checked after loading, because a cancel can arrive on the main thread while
                    // loadPlaylist is running.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (playlist != null) {
                            // Prepare a broadcast Intent
                            Intent messageIntent = new Intent();
                            // currentPlaylist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see the loaded playlist.
                            messageIntent.setAction(PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Keep track of the playlist being created
                            currentPlaylist = playlist;

                            // Add some information to the broadcast
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcast the service is done
                            broadcastManager.sendBroadcast(messageIntent);
                        } else {
                            // Prepare a broadcast Intent
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(PLAYLIST_NOT_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever loadPlaylist left in status: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            messageIntent.putExtra(EXTRA_STATUS, status.name());

                            // Add some information to the broadcast
                            messageIntent.putExtra(EXTRA_FILENAME, filename);

                            // Broadcast the service is done
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        // Update status for the cancellation
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Notify the views of the problem
                        broadcastError(filename, null);
                    }
                } else {
                    // Update status to indicate a problem
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Notify the views of the problem
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the playlist (sets PlaylistStatus appropriately)
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist...
                Playlist newPlaylist = null;

                // Retrieve the id of the original playlist
                String originalPlaylistId = null;

                // Retrieve known parameters of the playlist to expand
                Playlist current = getCurrentPlaylist();
                if (current != null) {
                    // Keep the id of the playlist being expanded, because the static current
                    // playlist is replaced by the expanded one on success.
                    originalPlaylistId = current.id;

                    // Retrieve known parameters from the intent
                    int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids default to 0 when the extra is absent.
                    // Resources.getStringArray throws Resources.NotFoundException for an unknown
                    // id.
                    int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Retrieve a filename for the playlist to be written
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Is the new playlist to be saved?
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do we have to cancel?
                    if (cancelled) {
                        // Update status to reflect the cancellation detected
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify the views of the problem
                        broadcastError(null, current.id);
                    } else {
                        // Keep track of the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // Instantiate a PlaylistExpander over the current playlist
                            expander = new Playlist.PlaylistExpander(current.id, current.fullName);
                            if (expander != null) {
                                // Construct arrays from the resources passed in
                                String[] files = resources.getStringArray(filesArrayID);
                                String[] titles = resources.getStringArray(titlesArrayID);
                                String[] descriptions = resources.getStringArray(descriptionsArrayID);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayID);

                                expander.lastFetchedWebpage = current.lastFetchedWebpage;
                                expander.blacklisted = current.blacklisted;
                                expander.checksum = current.checksum;
                                expander.expandedStations = current.expandedStations;

                                // Expand the playlist based on properties of the current playlist
                                newPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even if expand() produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Update status for the cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // Notify the views of the problem
                        broadcastError(null, originalPlaylistId);
                    } else if (newPlaylist != null) {
                        // Update the status to reflect playlist expansion is done
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the service know the original playlist has been expanded
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Prepare a broadcast Intent
                        Intent messageIntent = new Intent();
                        // The static current playlist is replaced before this broadcast is sent,
                        // so receivers calling getCurrentPlaylist get the expanded playlist.
                        messageIntent.setAction(PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep track of the expanded playlist
                        currentPlaylist = newPlaylist;

                        // Add some information to the broadcast
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        // Broadcast the service is done
                        broadcastManager.sendBroadcast(messageIntent);

                        // Save the playlist if we are requested to
                        if (save) {
                            // Runs after PLAYLIST_EXPANDED has been sent, so status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING. save can be true
                            // with a null filename, because only the empty string is excluded;
                            // savePlaylist then reports ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Update status to indicate a problem
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Notify the views of the problem
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Update status to indicate a problem
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Notify the views of the problem
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status to reflect that we started saving
                setStatus(PlaylistStatus.SAVING);

                // We save the playlist with the filename provided via intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Retrieve the playlist to save
                Playlist playlist = getCurrentPlaylist();

                // Save the playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Override onStartCommand to handle the CANCEL action right away instead of on the worker thread
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle commands here, not in onHandleIntent
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread, so this takes effect while the worker thread
            // is still busy with an earlier intent. The flags and the loader and expander fields
            // are volatile so the worker thread sees the change.
            cancelled = true;
            // Interrupt a running loader or expander
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED; // Loader
            }
            if (expander != null) {
                expander.cancel(); // Expander
            }

            // Stop the service
            stopSelf();
        }
        // Execute immediate...
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Private methods to load a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
        // Returns null on cancel, failure, staleness or an exception. Each of these, except cancel
        // and a non-throwing failure, sets its own status.
        Playlist playlist = null;

        // Create a loader
        loader = new Playlist.PlaylistLoader();

        if(loader != null) {

            // Catch all exceptions
            try {
                // Keep track of start time
                long startTime = System.currentTimeMillis();

                // Load the playlist
                loader.open(this, filename);

                // On cancel or error, return null
                if (loader.isCancelled() || loader.isFinished()) return null;

                // Check if the playlist has expired if we have to
                // (age <= 0 => we always load the playlist)
                long msSinceLoaded = startTime - loader.timestamp;
                // A positive max age marks the playlist STALE when it is older than the limit, or
                // when its timestamp lies in the future (negative age). For example, with a
                // 86400000 ms limit, a start time of 100000000 and a timestamp of 10000000 give an
                // age of 90000000, which is over the limit. A max age of 0 or less skips the check
                // and always loads.
                if (maxAgeInMs > 0 && (msSinceLoaded < 0 || msSinceLoaded > maxAgeInMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Construct a new playlist by reading the parser results
                playlist = loader.load(this);

                // Update status to indicate success
                setStatus(PlaylistStatus.FRESH);

                // Set it as the current play list in the service
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // Update status to indicate a problem
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Display debug message in LogCat
                e.printStackTrace();

                // Update status to indicate a problem
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Return the newly loaded playlist
        return playlist;
    }

    /**
     * Private methods to save a playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Sanity
        if (playlist == null || filename == null || "".equals(filename)) {
            // Update status to indicate a problem
            setStatus(PlaylistStatus.ERROR_SAVING);

            // Notify the views of the problem
            broadcastError(filename, null);
        } else {
            // Update status to reflect that we started saving
            setStatus(PlaylistStatus.SAVING);

            // Create a writer
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null) {

                // Catch all exceptions
                try {
                    // Write to the filename
                    loader.save(this, filename);
                    // Update status
                    setStatus(PlaylistStatus.SAVED);

                    // Prepare a broadcast Intent
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(PLAYLIST_SAVED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(messageIntent);
                } catch ( IOException e) {
                    // We can't write playlist
                    // Display debug message in LogCat
                    e.printStackTrace();

                    // Update status to indicate a problem
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    // Notify the views of the problem
                    broadcastError(filename, null);
                }
            }
        }

    }

    /**
     * Private method to broadcast an error message
     */
    private void broadcastError(String filename, String playlistId) {
        // Prepare a broadcast Intent
        Intent messageIntent = new Intent();
        messageIntent.setAction(PLAYLIST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status field, so callers must call setStatus before broadcastError for
        // the extra to name the cause.
        messageIntent.putExtra(EXTRA_STATUS, status.name());

        // Absent values are left out of the intent entirely, so receivers must handle a missing
        // filename or playlist id.
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcast the service is done
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Private method to set the {@link PlaylistStatus} as (one of) the preferences
     */
    private void setStatus(PlaylistStatus status) {
        // Update the status
        this.status = status;
        // Store the status in the shared preferences
        SharedPreferences prefs = this.getSharedPreferences(
                SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, status.name());
                // commit writes before returning, so the status is stored before the broadcast
                // that usually follows it.
                ed.commit();
            }
        }
    }

    /**
     * Constants, preference keys and action strings.
     */
    private static final String PLAYLISTMANAGER_ACTION_PREFIX =
            "nl.ixvarex.apps.Audio453945.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so receivers must use these constants rather
     * than building keys from getActionPrefix.
     */
    private static final String PLAYLISTMANAGER_EXTRA_PREFIX =
            "nl.ixvarex.apps.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";

    public static final String PLAYLIST_LOADED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_ERROR = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras
     */
    public static final String EXTRA_STATUS =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extras for loading a playlist from asset or external storage
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the string arrays used to expand a playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Filename and id for loading or writing a playlist.
     */
    public static final String EXTRA_FILENAME =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PLAYLISTMANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences name and keys.
     */
    public static final String SHARED_PREFS =
            PLAYLISTMANAGER_ACTION_PREFIX
                    .substring(0, PLAYLISTMANAGER_ACTION_PREFIX.length() - 1);
    /**
     * SHARED_PREFS is the action prefix without its trailing dot,
     * "nl.ixvarex.apps.Audio453945.PlaylistManager". setStatus and readStatus must use the same file
     * and key.
     */
    public static final String PREF_STATUS =
            "STATUS";
}
