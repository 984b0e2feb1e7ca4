/*
 * Shows an audio playlist in a RecyclerView under a panel of playback controls, and plays it
 * through a bound AudioService. The playlist comes from one of two places: onCreate builds it
 * straight from resource arrays, or it asks Audio435548_PlaylistManager to load a saved JSON
 * playlist or expand one, and the manager answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers the
 * receivers, and onStop undoes both. The service connection merges the activity's playlist with
 * the service's and runs any pending autoplay, while AudioServiceReceiver keeps the controls in
 * step with playback broadcasts. Context menu actions set a track as a system sound after
 * permission checks, share it, show metadata fetched by background tasks, or manage cached
 * downloads, and CacheStateTask keeps cache states consistent in the background.
 */
package nl.ixvarex.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity
 */
public class Audio435548 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one value is shared by every instance of this activity in the process and
     * outlives recreation.
     */
    private static boolean firstRun = true;

    /**
     * Static checker shared by all instances; isOptionEnabled asks it about the key "none".
     */
    private static AndromoActivity.OptionChecker optionChecker = new AndromoActivity.OptionChecker();

    /**
     * Background color of the music controls panel.
     */
    private int controlsColor;

    /**
     * The player title status text
     */
    private String statusText;

    /**
     * Reference to the AudioService instance; available while serviceBound is true.
     */
    private AudioService audioService;

    /**
     * Broadcast receiver used to receive broadcasts from AudioService
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set to true once the cache service is bound.
     */
    private boolean cacheServiceBound;

    /**
     * Reference to the AudioCacheService instance; available while cacheServiceBound is true.
     */
    private AudioCacheService audioCacheService;

    /**
     * Broadcast receiver used to receive SetRingtoneService status messages
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Broadcast receiver used to receive PlaylistManager status messages
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager used to register the receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Used to refresh the cache download status icons
     */
    private CacheStateTask cacheStateTask;

    /**
     * View for showing audio track information.
     */
    private View trackInfoView;

    /**
     * The scroll position of the scrollview within the track info view.
     */
    int trackInfoScrollY;

    /**
     * The title of the track for which track info is being shown.
     */
    String trackInfoTitle;

    /**
     * The album of the track for which track info is being shown.
     */
    String trackInfoAlbum;

    /**
     * The artist of the track for which track info is being shown.
     */
    String trackInfoArtist;

    /**
     * The year the track for which track info is being shown was published.
     */
    String trackInfoYear;

    /**
     * Shoutcast metadata for the stream for which track info is being shown.
     */
    String trackInfoShoutcast;

    /**
     * The description of the track for which track info is being shown.
     */
    String trackInfoDescription;

    /**
     * The track for which we are fetching metadata, if any.
     */
    AudioItem pendingTrackItem;

    /**
     * Task instance while fetching metadata.
     */
    CancellableTask pendingTask;

    /**
     * Contains the uri of the last stream whose status page could not be retrieved.
     */
    volatile String lastBadUrl;

    /**
     * If true, the playlist contains items fetched from an external source.
     */
    private boolean playlistExpandable;

    /**
     * If true, the first track is played once the playlist and the service are available.
     */
    private boolean autoPlayPending;

    /**
     * Set to true when a non-configuration instance is retained, reset in onPause.
     */
    private boolean configChanging;

    /**
     * The RecyclerView containing the audio list
     */
    protected RecyclerView recyclerView;

    /**
     * LayoutManager used in the recycler view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar item used to indicate that we are
     * refreshing the list; or null if not available.
     */
    private MenuItem refreshMenuItem;

    /**
     * True if the refresh indicator should be shown once the
     * toolbar refresh item is available.
     */
    private boolean refreshing;

    /**
     * If true, a refresh action should be added to the toolbar when
     * it is created.
     */
    private boolean needRefreshAction;

    /**
     * If true, we are showing the audio track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in this activity.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackLoadTask trackLoadTask;

    /**
     * The seekbar that allows the user to navigate through the audio being played.
     */
    private SeekBar seekBar;

    /**
     * The current time text view.
     */
    private TextView currentTimeView;

    /**
     * The total time text view.
     */
    private TextView totalTimeView;

    /**
     * The track title text view.
     */
    private TextView trackTitleView;

    /**
     * The playback controls play button
     */
    private ImageButton playButton;

    /**
     * The playback controls pause button
     */
    private ImageButton pauseButton;

    /**
     * Source ID for this activity. Initialized in onCreate.
     */
    int sourceId = -1;

    /**
     * Request code of the pending ringtone/notification/alarm request.
     */
    private int pendingRequestCode = -1;

    /**
     * The index in the playlist of the track for the pending ringtone/notification/alarm request.
     */
    private int pendingTrackIndex = -1;

    /**
     * How tracks are played.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used to show transient status messages without overlapping
     */
    private Toast toast = null;

    /**
     * The primary controls color.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * The secondary controls color.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set to true once the service is bound, to false in onStop
     */
    private boolean serviceBound = false;

    /**
     * Set to true while we are binding the service.
     */
    private boolean serviceBinding = false;

    /**
     * Whether the context menu offers "set as ringtone"; onCreateItemContextMenu also requires
     * telephony, and onContextItemSelected checks this flag again before acting.
     */
    private boolean ringtoneAllowed = true;

    /**
     * Whether the context menu offers "set as notification sound", checked again when the item is
     * chosen.
     */
    private boolean notificationAllowed = true;

    /**
     * Whether the context menu offers "set as alarm sound", checked again when the item is chosen.
     */
    private boolean alarmAllowed = true;

    /**
     * Whether a track can be shared from the context menu.
     */
    private boolean shareTrackAllowed = true;

    /**
     * Whether the share action is shown in the toolbar.
     */
    private boolean shareAllowed = true;

    /**
     * The visibility that the next blink tick applies to the current time; each tick flips it.
     */
    private boolean timeVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * background task callbacks use it to do dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * The device's rotation
     */
    private int displayRotation = -1;

    /**
     * Index in the playlist of the track that should start playing
     * when this activity starts. Index is zero-based.
     */
    private int autoPlayTrack = -1;

    /**
     * Constants passed to showDialog
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while track metadata is fetched; preparing it is what starts the
     * fetch in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_LOADING = 3;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is cast to ServiceBinder and the service is read from its serviceReference;
        // the code below still checks audioService for null before using it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Draws the controls from the service state before the playlists are reconciled, so a
            // service already playing this playlist shows its progress at once.
            updatePlaybackUi();

            // A paused service on this playlist makes the current time blink, just as a Paused
            // state broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty playlist that is the same
                // playlist, its instance is adopted so both sides share one object. If it holds a
                // different non-empty playlist, it is left alone. If it holds none or an empty
                // one, it is given this activity's playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // the service already plays this playlist; use its instance
                        playlist = serviceList;
                        // Clears the service's start position and play-when-ready flag before any
                        // play request made from here.
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        // The adapter must point at the adopted instance too, or the list would
                        // show a stale current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // just set playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }

                // An explicit track index from the launching intent takes priority over
                // autoPlayPending. Both are cleared, so a later rebind does not start playback
                // again. For example, AutoPlayTrack=3 calls playTrack(3) and leaves autoPlayTrack
                // at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the saved preferences, not from the playlist the service may
            // have supplied.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for cache service binding
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection selects the shared cache file, asks for this activity's own cache
            // file to be merged into it, and only then starts a fresh CacheStateTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestMergeLoad("Audio435548_cache.dat");

            // An AsyncTask can execute only once, so every connection creates a new task; onStop
            // cancels it.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio435548.this;
            cacheStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Drops the track load task along with the binding.
            trackLoadTask = null;
        }
    };

    /**
     * Makes the current time text blink while playback is paused
     */
    private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
        // Each tick shows the time if timeVisible is true and hides it otherwise, then flips the
        // flag. Starting from false, the time is hidden, shown, hidden, and so on.
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime; until then a tick changes
            // nothing, and the flag is not flipped either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Periodically updates the seek bar and the current time text view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service there is no position to read, and the updater does not reschedule
            // itself.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // getCurrentPosition returns -1 when there is no valid position; the text then
                // reads 0:00.
                int pos = audioService.getCurrentPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // The updater reposts itself only while the service is playing, so the one-second
                // loop ends on its own once playback pauses or stops.
                if (audioService.isPlaying()) {
                    // track progress every second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and their commas. For example,
     * title Song, artist A, empty album and year 1999 give "Song (A, 1999)". Remote items get
     * their uri appended after a space. An item without a title uses its uri alone. The result is
     * always passed through R.string.listening_to, with an empty argument for a null item.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                // title is non-empty at this point, so a remote item always reads as the title, a
                // space, then the uri.
                nowPlaying = item.isRemote()
                    ? (title.length() > 0 ? title + " " : title) + item.uri
                    : title;

            } else {
                // Use source URI instead of title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param cacheDuration Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylistFromCache(long cacheDuration) {
        // Sends a LOAD request for Audio435548_playlist.json to the playlist manager service. The
        // answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        Intent intent = new Intent(
            "nl.ixvarex.apps.Audio435548.PlaylistManager.action.LOAD",
            null,
            this,
            Audio435548_PlaylistManager.class);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio435548_playlist.json");
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so it must switch on the button id. The cancel
     * listener covers dismissal by the back key or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Fills the track info fields for a stream.
     */
    private void setTrackInfo(AudioItem trackInfo, StreamInfo result) {
        String status;
        // A real result is one that is non-null and not the same object as StreamInfo.none(); that
        // is an identity check, not equals.
        if (result != null && result != StreamInfo.none()) {
            String newLine = System.getProperty("line.separator");
            // With a current song, the title becomes the track title, a blank line, then the song.
            // For example, "Radio" and "Tune" give "Radio", an empty line, and "Tune".
            trackInfoTitle = result.getCurrentSong().length() > 0
                ? trackInfo.title + newLine + newLine + result.getCurrentSong()
                : trackInfo.title;
            // One line each for online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            status = new StringBuilder()
                .append(getString(result.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newLine)
                .append(getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners)).append(newLine)
                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                .append(newLine)
                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                .append(newLine)
                .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = trackInfo.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are emptied so that onPrepareDialog hides those sections for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    private void showTrackInfo(final AudioItem trackInfo, final StreamInfo result) {
        // Clears the pending fetch first, so onSaveInstanceState no longer saves the item and a
        // recreated activity does not fetch it again.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to handler, so it runs on the handler's thread whatever
            // thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_LOADING);
                    setTrackInfo(trackInfo, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode icon.
     * @param mode The new shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL shows the shuffle drawable tinted with secondaryColor. SHUFFLE keeps the
        // current drawable and tints it with primaryColor. Any other mode returns early with the
        // secondary tint.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The activity's playlist is reshuffled on every switch to SHUFFLE, which gives a new
        // order each time shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when it has no counterpart here or
            // hasSameOrder reports false. An instance shared with the activity, as adopted in
            // onServiceConnected, is therefore not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save new shuffle mode value
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast; the controls button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat icon to reflect the current repeat mode.
     * @param mode Indicates how the repeat icon should look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat drawable in secondaryColor, ONE_TRACK uses the repeat-one
        // drawable, and ALL_TRACKS uses the plain drawable. Both of the latter end up tinted with
        // primaryColor by the filter applied after the switch.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first so its playback follows the new mode; the playlist field is
        // set even without a service.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save new repeat mode value
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the play or the pause button.
     */
    private void updatePlayControls(boolean playing) {
        // The pause button shows only when playback is active and the service holds this
        // activity's playlist. While another playlist plays, this screen shows the play button.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        // Button views are looked up once and cached in the fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true if the given stream uri is not the one whose status page last failed.
     */
    private boolean isNewUrl(String uri) {
        // A null uri is never new. Any other value counts as new unless it equals
        // lastBadUrl; a null lastBadUrl makes every non-null uri new.
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * False without a bound cache service or with a null or empty path.
     */
    private boolean cacheFileExists(String path) {
        // Returns false whenever the cache service is unbound, even if the file exists, and also
        // for a null or empty path.
        return audioCacheService != null && path != null && path.length() > 0
            && new File(path).exists();
    }

    /**
     * Checks whether we have access to the shared storage, asking the user for it
     * if needed, and then sets the track as ringtone, notification or alarm sound.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex The index of the track to use
     */
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        // The request and track are stored before anything else, because the permission answer
        // arrives later in onRequestPermissionsResult or the rationale dialog, which read these
        // fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio435548.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // requestCode 1, 2 or 3 doubles as the permission request code, and
            // onRequestPermissionsResult maps it back to a sound type.
            ActivityCompat.requestPermissions(
                this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // Permission has already been granted
        switch (requestCode) {
            case 1:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Empty or null messages are ignored. A single Toast instance is reused, so a new message
     * replaces the text on screen instead of queueing behind the last one.
     */
    private void showToast(final String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist,
        // the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Callers assign the new playlist to the field before calling, so this compares
                // the service's list with the new one too. When they differ and are not even the
                // same playlist, the service keeps what it is playing and nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept only if it is set and still points at
                    // the item the service plays. Otherwise the played item is looked up in the
                    // new list, first as an item and then by uri. For example, a track playing at
                    // index 4 that now sits at index 6 selects 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is not found, or not valid for the new list, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shared formatter for seek bar values, which are in the units of the service's position and
     * duration.
     */
    private static String formatTime(int time) {
        return TimeFormat.format(time);
    }

    /**
     * Asks the user to allow this application to modify system settings,
     * needed for setting ringtones, notification sounds and alarm sounds.
     * The result arrives in onActivityResult.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex The index of the track to use
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the pending request, then asks the user to open the system screen where this
        // package can be allowed to modify settings.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        this.showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is opened for this package's uri; its result
                            // comes back through onActivityResult with request code 50, which
                            // resumes with the storage check.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:nl.ixvarex.apps"));
                            // handled in onActivityResult
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Looks up the total time view once and caches it in the field.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the theme colors to the music controls.
     * @param color The primary color, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text color. Because -1 is also the int value of opaque
        // white, that color cannot be passed in directly. When the theme attribute resolves to 0,
        // primaryColor keeps its previous value, which starts as 0xDFFFFFFF.
        if (color == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor equals primaryColor unless the toolbar theme exists, in which case it is
        // derived from that theme with primaryColor as input.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemeContext(this, toolbarThemeResId), primaryColor);
        }
        // Play, pause, prev, next, title and both times take the primary color; the shuffle and
        // repeat indicators take the secondary color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     */
    private void setAsSound(int trackIndex, final int ringtoneType) {

        // Checks run in order: shared storage mounted, a playlist present, a valid index, a track
        // that is not a live stream, and telephony for ringtones only. Each failure shows a long
        // toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

            if (audioItem != null) {
                if (audioItem.sourceType.isLive()) {
                    Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // The actual work is done by SetRingtoneService, which gets the item, the playlist
                // folder and the RingtoneManager type; SetRingtoneReceiver listens for its answer.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("nl.ixvarex.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("nl.ixvarex.apps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                ringtoneIntent.putExtra("nl.ixvarex.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(ringtoneIntent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the current time view once and caches it; the blinker and resetTimeBlink depend on
     * this field being set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Hands the playlist to the service and starts playing the given track.
     * @param index Index of the track in the playlist
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist's current index is set even when no service is available to play it.
            playlist.setCurrentIndex(index);
        }

        // The adapter item is used only to confirm that the index exists in the shown list;
        // nothing plays without it and a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackInfo = adapter != null ? adapter.getItem(index) : null;
        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // The play request goes through startService with the track index, so the service
            // keeps running beyond the binding. It is bound with the same intent when no binding
            // exists.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title with the new
            // now-playing text.
            trackTitleView = null;
            // When unbound, the UI update is left to onServiceConnected, which runs once the bind
            // completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Updates the track title text view.
     * @param title The new title.
     */
    private void setTrackTitle(final String title) {
        // statusText is kept even without a view; it is saved across recreation and compared with
        // R.string.no_track to decide whether the title is a placeholder.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(result);
    }

    /**
     * Asks the playlist manager to expand the playlist from the track arrays
     * and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "nl.ixvarex.apps.Audio435548.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
            Audio435548_PlaylistManager.class);

        // An empty playlist carrying the path, source, saved modes and owner class is placed in
        // the manager's static slot before the EXPAND intent is sent. The manager fills it from
        // the resource arrays named in the extras.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistPath = "Audio435548/playlist_860702_266178_435548";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio435548_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio435548_track_files);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio435548_track_titles);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio435548_track_descriptions);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio435548_track_types);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio435548_playlist.json");
        // Asks the manager to save the playlist once expanding finishes; the finished list arrives
        // as a PLAYLIST_EXPANDED broadcast.
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator stays until PLAYLIST_EXPANDED arrives or an ERROR broadcast
        // reports ERROR_EXPANDING.
        this.showRefreshAction();
    }

    /**
     * Shows the current playlist in the list and starts the
     * requested track if needed.
     */
    private void refreshTrackList() {

        // Does nothing before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity for three of its parameters;
        // later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            // Populate the audio list
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio435548));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved by savePlaylistState, in this activity's
        // own preferences, and defaults to 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // check if we should autoplay the playlist
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // A paused run of this playlist is not restarted, and active playback is never
            // interrupted. Without a service both flags stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                // The requested index is used once, whether or not playback started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences of the audio activities.
     */
    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat modes live in a preferences file with a fixed name, so any activity
        // opening the same name sees the same values.
        return this.getSharedPreferences("nl.ixvarex.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // With nothing stored, the default is OFF. A stored name that is not a RepeatMode constant
        // makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode result = null;
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            result = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Resets the seek bar and time text, looking up the seek bar if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // With nothing stored, the default is SEQUENTIAL. A stored name that is not a ShuffleMode
        // constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getAppPreferences();
        if (sp != null) {
            result = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Saves the list position and player state so that the next visit to this activity
     * starts where the user left off.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0,
            // which refreshTrackList scrolls to.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // Player state and current track are written only when a playlist exists;
                    // nothing is saved at all without a layout manager.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Returns true if the service is playing this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, including while it is paused or
        // stopped; it says nothing about whether sound is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true if the application may modify system settings,
     * needed for setting ringtones, notification sounds and alarm sounds.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6.0; on earlier versions there is no
        // runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, a device
        // without a phone radio, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh indicator in the toolbar, or remembers to show it
     * once the toolbar item is available.
     */
    private void showRefreshAction() {
        // When the toolbar item does not exist yet, refreshing records the request and
        // onCreateOptionsMenu carries it out later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Hides the refresh indicator in the toolbar.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing refreshing even without a menu item also cancels a show that is still waiting
        // for the toolbar.
        refreshing = false;
    }

    /**
     * Both icons follow the saved preferences rather than the live playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Updates the seek bar, times, title and play controls.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears the field. A layout
        // without one leaves the whole UI as it is.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        // Without a service on this playlist, everything resets to the no-track state and the list
        // is redrawn, so no row shows as playing.
        if (audioService == null || !this.isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Max, progress and times are read only when the service has a track loaded. A duration or
        // position of -1 shows as 0:00. For example, position 65000 with TimeFormat in
        // milliseconds would read 1:05.
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());

            // The title is rewritten only when the view is not cached, nothing is stored, or the
            // stored text is the no-track placeholder, so text set by broadcasts is not
            // overwritten.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set current time only when it's valid
            int time = audioService.getCurrentPosition();
            String currentTime;
            if (time != -1) {
                seekBar.setProgress(time);
                currentTime = TimeFormat.format(time);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);

            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

            if (audioService.isPlaying()) {
                // track progress every second while playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on each call. Only user drags seek, and only while the
        // service holds this playlist; the time text follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar bar) {}
        });

        updatePlayControls(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "nl.ixvarex.apps.Audio435548.PlaylistManager.action.SAVE",
            null,
            this,
            Audio435548_PlaylistManager.class);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio435548_playlist.json");
        // The manager takes the playlist to save from its static slot, so the slot is set before
        // the SAVE intent is sent.
        Audio435548_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinking and makes the current time visible again.
     */
    private void resetTimeBlink() {
        // Stopping the blinker needs a looked-up time view, which is then made visible so it is
        // never left hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyControlsColors(int backgroundColor, int color) {
        // -1 leaves the controls background unchanged; the foreground color then goes through
        // applyThemeColor, where -1 means the theme color.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(color);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item's group is an action code (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id is the list position. onContextItemSelected reads both back. A
        // null track gets the generic header and no info item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio435548_activity_title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    protected final boolean isOptionEnabled() {
        return optionChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // The pending request survives only if the dialog was not dismissed. With writing
            // allowed, it continues to the storage permission step; otherwise it is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when a user clicks one of the music controls.
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {

        // Play gives the service this activity's playlist, replacing anything else it held, and
        // starts the playlist's current index, or 0 without a playlist. Pause and stop only send
        // the matching action to the service.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);
            startService(playIntent);

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        } else if (id == R.id.prev) {

            // While the service holds this playlist, prev and next go to the service. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio435548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio435548.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // The toggle reads the saved mode, not the playlist, so it matches what the icon and
            // menu show.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (currentRepeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the list position set when the menu was built; -1 is passed on to the
        // base class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // The chosen track is remembered before the loading dialog is shown, because
        // onPrepareDialog reads pendingTrackItem to start the fetch.
        case 6: // Track info
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    this.pendingTrackItem = track;
                    this.showDialog(DIALOG_TRACK_LOADING);
                }
            }
            return true;
        // Setting a sound needs two grants in turn: system-settings write access first, then
        // storage permission. Each path ends in setAsSound.
        case 1: // Set as ringtone
            if (this.ringtoneAllowed) {
                if (this.canWriteSettings()) {
                    this.checkStoragePermissionThenSet(1, position);
                } else {
                    this.checkWriteSettingsPermission(1, position);
                }
            }
            return true;
        case 2: // Set as notification sound
            if (this.notificationAllowed) {
                if (this.canWriteSettings()) {
                    this.checkStoragePermissionThenSet(2, position);
                } else {
                    this.checkWriteSettingsPermission(2, position);
                }
            }
            return true;
        case 3: // Set as alarm sound
            if (this.alarmAllowed) {
                if (this.canWriteSettings()) {
                    this.checkStoragePermissionThenSet(3, position);
                } else {
                    this.checkWriteSettingsPermission(3, position);
                }
            }
            return true;
        // Sends the formatted now-playing text as plain text through ACTION_SEND; a length of 0
        // falls back to the source name.
        case 4: // Share the track
            if (this.shareTrackAllowed) {
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        String nowPlaying = formatNowPlaying(track);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AudioSourceNames.getName(this, this.sourceId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
        // Only downloadable tracks that are not live streams are handled. A PLAY intent for
        // AudioService carrying the index, playlist id, manager prefix and title is wrapped in a
        // PendingIntent for the cache service to fire once the download completes.
        case 11: // Download and play
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);

                if (track != null &&
                    track.isDownloadable() &&
                    !track.sourceType.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator. Intents
                    // differing only in extras would otherwise match, and the platform would hand
                    // back the same PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String trackTitle = track.title;

                    Intent autoPlayIntent = new Intent(
                        "nl.ixvarex.apps.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                    autoPlayIntent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra("nl.ixvarex.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra("nl.ixvarex.apps.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio435548_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        autoPlayIntent.putExtra("nl.ixvarex.apps.extra.TITLE", trackTitle);
                    }
                    // Lets the service reload the playlist when it starts
                    Intent loadIntent = Audio435548_PlaylistManager.createLoadIntent(this, "Audio435548_playlist.json");
                    autoPlayIntent.putExtra(
                        "nl.ixvarex.apps.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                    if (pIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the same autoplay data starts it. Both paths break out to the final
                        // return.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                track.uri,
                                false,
                                true,
                                pIntent);
                            break;
                        }

                        Intent downloadIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DOWNLOAD",
                            null,
                            Audio435548.this.getApplicationContext(),
                            AudioCacheService.class);
                        downloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT", pIntent);
                        startService(downloadIntent);
                        break;
                    }
                    Toast.makeText(
                        Audio435548.this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        // Same bound-or-intent pattern as download-and-play, with autoplay off.
        case 12: // Download
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);

                if (track != null &&
                    track.isDownloadable() &&
                    !track.sourceType.isLive()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.uri);
                        return true;
                    }

                    Intent downloadIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DOWNLOAD",
                        null,
                        Audio435548.this.getApplicationContext(),
                        AudioCacheService.class);
                    downloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it the request is dropped.
        case 13: // Cancel download
            if (this.playlist != null && audioCacheService != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            return true;
        // Groups 14 and 15 both start the track, then break to the final return.
        case 14:
        case 15:
            playTrack(position);
            break;
        // Pause and stop act only when the chosen row is the current track of this playlist in the
        // service; other rows are ignored.
        case 16: // Pause
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17: // Stop
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        // For the current track in the service, playback seeks to 0 and the cached position is
        // reset too. For any other track only the cache service's stored position is reset, and
        // that requires a bound cache service.
        case 18: // Rewind to the start
            if (this.audioService != null && this.playlist != null) {
                boolean shouldUpdateList = false;
                if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(this.playlist.getUri(position), 0);
                    }
                    shouldUpdateList = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(this.playlist.getUri(position), 0);
                    shouldUpdateList = true;
                }

                if (shouldUpdateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        // A bound cache service deletes directly; otherwise a DELETE intent starts the service to
        // do it.
        case 19: // Delete cached file
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                        return true;
                    }

                    Intent deleteIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DELETE",
                        null,
                        Audio435548.this.getApplicationContext(),
                        AudioCacheService.class);
                    deleteIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break instead of returning.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        initToolbar(R.string.Audio435548_activity_title);

        // load controls layout
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used without a null check here and in many
        // methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The source id is resolved once and kept across later onCreate calls on the same
        // instance.
        if (this.sourceId == -1) {
            this.sourceId = AudioSourceNames.getSourceId(this);
        }

        // Track info is being restored when the dialog was showing or a fetch was in progress. In
        // that case the cached playlist is loaded with a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            // Restores the dialog texts saved by onSaveInstanceState, so the info dialog shows the
            // same content after recreation.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restores the deferred refresh indicator and toolbar flags, which onCreateOptionsMenu
            // reads.
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check if we should start playing automatically
        Intent intent = this.getIntent();
        if (intent != null) {
            // The zero-based track to start, taken from the launching intent; -1 means no
            // autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from the cache, and a
        // fixed one is built here from the four resource arrays and shown at once.
        if (!Audio435548_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio435548_track_types,
                R.array.Audio435548_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // a saved playlist is reused for one day
                this.loadPlaylistFromCache(
                    !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from the track arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistPath = "Audio435548/playlist_860702_266178_435548";

                Playlist.Builder trackBuilder = builder.addTracks(
                    this,
                    R.array.Audio435548_track_files,
                    R.array.Audio435548_track_titles,
                    R.array.Audio435548_track_descriptions,
                    R.array.Audio435548_track_types);
                trackBuilder.source = Playlist.Source.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                refreshTrackList();
            }
        } else {
            // The manager is busy, for example when the activity was recreated during a load. The
            // flags are computed only on a fresh start, since restored state already carries them.
            if (savedInstanceState == null) {
                // Sets needRefreshAction and playlistExpandable to the same value in one
                // statement.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio435548_track_types,
                    R.array.Audio435548_track_files);
            }
            if (Audio435548_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
            // The playlist the manager already holds is shown until its broadcast replaces it.
            playlist = Audio435548_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the device rotation at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Colors are applied last, after the controls stub has been inflated.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. The track info view is inflated when the dialog is created
        // and kept in trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads its
        // scroll position from.
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear the flag, so a later save does not restore a
                        // closed dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case DIALOG_TRACK_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops a running fetch and removes the dialog, so the next
                    // showDialog creates it fresh; with no task running, nothing further happens.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;

                        removeDialog(DIALOG_TRACK_LOADING);
                    }
                }
            });

            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar with its own icon when allowed and removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a request deferred by
        // showRefreshAction is carried out now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createCommonOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a metadata fetch in progress and drops the service reference before the base
        // class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean processed;

        switch (item.getItemId()) {
        // This item only tells the user there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        // The list position is saved first, so the list can return there once expansion finishes.
        case R.id.refresh:
            // Save current position in the audio list
            this.savePlaylistState();

            this.expandPlaylist();

            processed = true;
            break;
        case R.id.repeat_mode_all:
            // Repeat mode items are handled only with a playlist; otherwise they fall through to
            // the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
                break;
            }
            processed = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
                break;
            }
            processed = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
                break;
            }
            processed = false;
            break;
        case R.id.share:
            String nowPlaying = "";

            // Any loaded track is shared, even one from another playlist. Its now-playing text is
            // used unless it is the no-track placeholder, and a remote track's uri is appended.
            // Without a loaded track, the playlist's current item is used.
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem loadedTrack = audioService.getCurrentItem();
                if (loadedTrack != null && loadedTrack.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += loadedTrack.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = formatNowPlaying(playlist.getCurrentItem());
            }

            // With nothing else to say, the share text names the audio source.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AudioSourceNames.getName(this, this.sourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            processed = true;
            break;
        // Shuffle items report false, so the base class also sees them after the mode is set.
        case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            processed = false;
            break;
        case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            processed = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            processed = true;
            break;
        default:
            processed = false;
            break;
        }

        // Anything not handled here goes to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved each time the activity leaves the foreground.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, also for an existing dialog, so the track info view is
        // refilled each time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo &&
                this.trackInfoView != null) {

                // A missing or empty title shows R.string.track_has_no_title.
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // Each section shows its heading, divider line and text only when its value is
                // non-empty, and hides all three otherwise. The same pattern repeats for album,
                // year, Shoutcast status and description.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll position is applied in a post, after the scroll view
                        // has been laid out; only the description branch restores it.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Restore the scroll position once the view is laid out
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_LOADING) {
            // Live streams are fetched only when their uri differs from lastBadUrl; otherwise
            // the dialog opens with StreamInfo.none().
            final AudioItem trackInfo = this.pendingTrackItem;
            if (trackInfo != null) {
                if (trackInfo.sourceType.isLive()) {
                    if (this.isNewUrl(trackInfo.uri)) {
                        // Stream info arrives through showTrackInfo. The task is kept in
                        // pendingTask so that cancelling the dialog or destroying the activity can
                        // stop it.
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(trackInfo, info);
                            }

                            @Override
                            public void onPageFetched(String html, int responseCode) {
                                // Codes -3 and -1 (no status page) remember the stream's uri, so
                                // isNewUrl keeps it from being fetched again.
                                if (responseCode == -3 || responseCode == -1) {
                                    lastBadUrl = trackInfo.uri;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(trackInfo.uri);
                        return;
                    }
                    showTrackInfo(trackInfo, StreamInfo.none());
                    return;
                }

                // A null result leaves album, artist and year empty, and the title falls back to
                // the playlist item's title.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_LOADING);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackInfo.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackInfo.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Assets are read through a file descriptor at folder/uri, or at the bare uri when
                // the playlist has no folder. openFd throws IOException for a missing asset or one
                // stored compressed.
                if (trackInfo.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String uri = trackInfo.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the pending state is cleared and the dialog shows what the
                        // playlist knows, through setTrackInfo with StreamInfo.none(), which
                        // empties artist, album and year.
                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            // Show what is known about the track without the file's metadata
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_LOADING);
                                    setTrackInfo(trackInfo, StreamInfo.none());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item's metadata is loaded from its uri by ItemLoadTask.
                ItemLoadTask task = new ItemLoadTask(listener);
                pendingTask = task;
                task.execute(trackInfo.uri);
                return;
            }

            // No pending item, for example after the fetch already finished. The removal is posted
            // so that it runs after showDialog returns, and the user is told the lookup failed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_LOADING);
                        Toast.makeText(Audio435548.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // shuffle mode menu
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        // The checked shuffle and repeat entries follow the saved preferences each time the menu
        // is about to show.
        if (shuffleModeMenu != null) {

            SubMenu shuffleMenu = shuffleModeMenu.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);

                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        // repeat mode menu
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {

            SubMenu repeatMenu = repeatModeMenu.getSubMenu();
            if (repeatMenu != null) {

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Starts from the OFF item, and ONE_TRACK or ALL_TRACKS replace it.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones checkStoragePermissionThenSet used. A grant sets the pending
        // track as the matching sound, and a denial is silent. Other codes go to the base class.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request is cleared after every answer, granted or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. A list last expanded is expanded
        // again, and a saved one is reloaded with the one-day limit.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio435548_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished metadata fetch is saved as its item, so the recreated activity can start
        // it again.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the field's last value is kept and not written.
        if (this.showingTrackInfo &&
            this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The refresh and playlist flags use the same keys onCreate reads back.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when not bound and no bind is in progress; the START intent carries
        // player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("nl.ixvarex.apps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service stays bound while the activity is started; onStop unbinds it.
        bindService(new Intent("nl.ixvarex.apps.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // register a broadcast receiver to handle events during playback
        if (audioServiceReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("nl.ixvarex.apps.broadcast.STATE_CHANGED");
            stateFilter.addAction("nl.ixvarex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("nl.ixvarex.apps.broadcast.POSITION_CHANGED");
            stateFilter.addAction("nl.ixvarex.apps.broadcast.TRACK_CHANGED");
            stateFilter.addAction("nl.ixvarex.apps.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                    audioServiceReceiver,
                    stateFilter);
            }
        }

        // Registers for the two answers SetRingtoneService sends.
        if (ringtoneReceiver == null) {
            // register a broadcast receiver to handle responses during set ringtone operations
            final IntentFilter ringtoneFilter = new IntentFilter("nl.ixvarex.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("nl.ixvarex.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    ringtoneFilter);
            }
        }

        // Registers for the playlist manager's load, save, expand and error broadcasts.
        if (playlistManagerReceiver == null) {
            // Register a broadcast receiver to handle responses by PlaylistManager
            final IntentFilter playlistManagerFilter = new IntentFilter("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistManagerReceiver,
                    playlistManagerFilter);
            }
        }

        // draw player UI
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist that is not being saved already is written out before the
        // activity goes to the background.
        if (this.playlistExpandable && !Audio435548_PlaylistManager.isSavingOrExpanding(this)) {
            // An expandable playlist is written out unless the manager is already saving or
            // expanding one.
            this.savePlaylistFile();
        }

        // The background cache check is cancelled, so it does not post results after the activity
        // stops.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Only the binding and its flags are dropped; audioService keeps its reference, which
        // playTrack relies on to bind again. A bind still in flight, or one whose service
        // disconnected, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // Each receiver is unregistered and set to null, which lets onStart register a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart, and the refresh
        // indicator is hidden.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Receives broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.ixvarex.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("nl.ixvarex.apps.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives broadcasts from PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PLAYLIST_LOADED broadcast means the manager holds the loaded list in its static
            // slot.
            String action = intent.getAction();

            if ("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: the service holds no
                // playlist, or the same one. Without a service it is false.
                boolean currentPlaylistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio435548_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace current activity playlist
                    playlist = newPlaylist;
                    // Loaded lists take the saved repeat and shuffle modes, so the user's last
                    // choice wins over what the file contains.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced first, then the list, icons and saved file are
                    // updated. A service that was on the old playlist also gets the new instance.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    // Save it so the user starts with the loaded playlist next time.
                    savePlaylistFile();

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused service on this playlist makes the time blink, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist did not exist, or was too old.
                expandPlaylist();
            } else if ("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list, without a savePlaylistFile call here. The
                // refresh indicator is hidden either way, even when no list arrived.
                boolean currentPlaylistIsPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio435548_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace current activity playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();

                    if (currentPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("nl.ixvarex.apps.Audio435548.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING hides the
                // indicator, and other errors leave it as it is.
                String s = intent.getStringExtra("nl.ixvarex.apps.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service holds another playlist or no service is
            // bound.
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("nl.ixvarex.apps.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds a PlaybackState name; valueOf throws if it holds anything
                // else.
                String playbackStateString = intent.getStringExtra("nl.ixvarex.apps.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing shows the new title and the pause button and resets the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and controls. The title is blanked unless it already
                    // shows the no-track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        resetTimeBlink();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole panel, which also restarts the one-second progress
                    // updater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        resetTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayControls(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("nl.ixvarex.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos = intent.getIntExtra("nl.ixvarex.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                }
            } else if ("nl.ixvarex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("nl.ixvarex.apps.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While stopped, any real text is blanked when
                // the title currently shows something other than the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("nl.ixvarex.apps.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("nl.ixvarex.apps.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the
     * cached files and the player state.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * The activity whose playlist and cache service are checked.
         */
        Audio435548 activity;

        /**
         * Reads activity fields from the background thread, and the loops stop early once
         * cancelled. Returns TRUE when anything changed, so the list is redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and cache service are read from the activity each time, so a list
            // replaced during the run may be checked only in part.
            Playlist playlist = this.activity.playlist;
            boolean needsRefresh = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean networkAvailable = CachePreferences.isNetworkAvailable();

                if (this.activity.audioService != null) {
                    // Only when the service holds this playlist does its current item count as the
                    // loaded track; otherwise AudioItem.empty() stands in, so the isSameTrack
                    // checks below need no null test.
                    boolean loadedTrackActive = this.activity.playlist.isSamePlaylist(
                        this.activity.audioService.getPlaylist());

                    AudioItem loadedTrack = loadedTrackActive
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int listCount = this.activity.playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isLoadedTrack = item.isSameTrack(loadedTrack);
                            // Untracked uris are skipped by the cache checks but still reach the
                            // loaded-track update below.
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // The downloaded flag is kept only when storage is mounted and the
                                // file exists. A DOWNLOADED state without the flag becomes
                                // downloaded when both hold, and is reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.filePath))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }

                                // Uses the state read into cacheItem before the updates just made.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with a network connected, and
                                // never for streams or non-downloadable items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLive()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!loadedTrackActive || !isLoadedTrack)) {
                                    // Fix stuck PLAYING and STREAMING items
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }

                            // The loaded track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. Any other service state leaves the
                            // item as it is.
                            if (loadedTrackActive && isLoadedTrack) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newState);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; continue skips
                    // items that need no change, so needsRefresh is set only after a change.
                    int listCount = this.activity.playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.filePath)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(needsRefresh);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only for an uncancelled run that
            // changed something.
            Boolean needsRefresh = (Boolean) result;

            if (!isCancelled() && needsRefresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
