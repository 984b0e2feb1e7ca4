/*
 * Shows one audio playlist, drives playback through a bound AudioService and keeps the on-screen
 * controls in step with it. The playlist is either built at once from resource arrays or requested
 * from Audio453945_PlaylistManager. The manager's results come back as local broadcasts, which
 * PlaylistManagerReceiver syncs with the service before it refreshes the list adapter. onStart
 * binds the audio and cache services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so any code that needs the service must cope with it being null or unbound.
 * Shuffle and repeat modes live in a shared preferences file and are copied into both the
 * activity's playlist and the service's playlist. Context menu entries lead to track-info dialogs,
 * sharing, caching, and a permission chain for setting a track as ringtone, notification or alarm
 * sound.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist rows. That is why refreshPlaylistAdapter passes this
 * three times to PlaylistAdapter. It is also why onContextItemSelected must decode the group and
 * item ids that onCreateItemContextMenu puts on each entry.
 */
public class Audio453945 extends AndromoActivity
    /* employ listener interfaces */
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Receives the audio service's local broadcasts through broadcastManager. onStart registers
     * one instance and onStop unregisters it, so no state, position or title updates arrive while
     * the activity is stopped. updatePlaybackUi has to catch up in onStart instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /* responder methods for system events */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch below compares this action with a literal string, so an action sent
            // under any other spelling falls through every branch and is ignored.
            String action = intent.getAction();

            // If not playing from this activity, all messages are irrelevant.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("nl.ixvarex.apps.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws NullPointerException for a missing state name and
                // IllegalArgumentException for an unknown one.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("nl.ixvarex.apps.extra.STATE"));
                // Each case keeps the play and pause buttons, the seek bar, the time label and the
                // blinking in step with one service state. A state not listed changes none of them
                // but still refreshes the list below.
                switch (newState) {
                    // A track is being prepared: its title comes from the service and the pause
                    // button is shown ahead of playback. Progress restarts at zero because the
                    // previous track's position no longer applies.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast that arrives before
                        // updatePlaybackUi has run again looks the view up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track
                        // placeholder, so a stopped player that shows the placeholder keeps it
                        // instead of showing an empty line.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Start updating progress indicator.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinker. The blinker toggles the
                    // current-time label between visible and invisible until stopBlinking runs on
                    // the next Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The state has changed, so indicators for currently playing track should be updated.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is read without a null check here; onCreate assigns it before
                // onStart registers any receiver.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("nl.ixvarex.apps.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing. It is in the same unit as the
                // seek bar maximum, which updatePlaybackUi takes from audioService.getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("nl.ixvarex.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("nl.ixvarex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("nl.ixvarex.apps.extra.NOW_PLAYING_TEXT");
                // A null or empty title shows the no-track placeholder rather than a blank line.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Service has stopped, so track has ended permanently.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Don't display the last title of the stopped track.
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("nl.ixvarex.apps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("nl.ixvarex.apps.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title as it is. Otherwise the error text
                // replaces the title and becomes statusText, so a later Stopped state can clear
                // it.
                String errorText = intent.getStringExtra("nl.ixvarex.apps.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /* responder methods for system events */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens for the two result actions of SetRingtoneService. Like the other receivers, an
     * instance exists only between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /* responder methods for system events */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("nl.ixvarex.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("nl.ixvarex.apps.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio453945_PlaylistManager. The new playlist is never read from the intent. It is fetched
     * from the manager's static current playlist, which loadPlaylist, savePlaylist and
     * expandPlaylist also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /* responder methods for system events */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if there is already a playlist in the audioService.
                boolean isServicePlaylist = false;
                // This test must run before the field playlist is replaced, because it compares
                // the service's playlist with the one shown so far. With no bound service it stays
                // false, which also keeps the later audioService.setPlaylist call from running on
                // a null service.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isServicePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Before loading an existing playlist,
                // access the existing playlist (if any) and save values that we should preserve.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result leaves the shown playlist, the adapter and the indicators exactly
                // as they were.
                Playlist newPlaylist = Audio453945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist's own modes are overwritten with the ones read from
                    // preferences, so the user's current shuffle and repeat choice survives a
                    // reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure that the current track is the same as the one playing in the service.
                    syncServicePlaylist(playlist);

                    // syncServicePlaylist has already handed the playlist to the service in most
                    // cases. The isServicePlaylist branch below sets it again and resets the start
                    // position for the case where the service held the previous copy of this
                    // playlist.
                    refreshPlaylistAdapter();

                    // Both indicators read the modes back through the getters, which consult
                    // preferences before the playlist, so the indicators match what was just
                    // copied in.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written straight back through the manager, which also
                    // makes it the manager's current playlist again.
                    savePlaylist();

                    // isServicePlaylist can only be true when audioService was non-null above, so
                    // the dereference here has a service to act on.
                    if (isServicePlaylist) {
                        // Put the playlist back in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar, times and title for the new playlist, because the
                    // track the service is playing may now belong to it.
                    updatePlaybackUi();

                    // Start blinking the time indicator if paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is delivered, the playlist is rebuilt from the resource
                // arrays. expandPlaylist also shows the refresh progress, which the
                // PLAYLIST_EXPANDED branch or the expand-error branch hides again.
                expandPlaylist();
            } else if ("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if there is already a playlist in the audioService.
                boolean isServicePlaylist = false;
                // Same bookkeeping as the LOADED branch, except that no save is started here,
                // because expandPlaylist already asked the manager to save after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isServicePlaylist = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }

                // Before creating a new playlist,
                // access the existing playlist (if any) and save values that we should preserve.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio453945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure that the current track is the same as the one playing in the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        // Put the playlist back in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress indicator is hidden even when the manager delivered no playlist, so
                // a failed expansion does not leave it showing.
                hideRefreshItem();
            } else if ("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("nl.ixvarex.apps.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status name is parsed with valueOf, so a name that is not a
                    // PlaylistStatus constant throws IllegalArgumentException inside the receiver.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                            // fall through!
                        case ERROR_SAVING:
                            break;
                        // Only an expansion failure hides the refresh progress, because
                        // expandPlaylist is the request that shows it. Load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
    * Copy the current track and playback state of the service playlist to the given playlist,
    * and hand that playlist to the service.
    */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Without a bound service or a target there is nothing to sync, and the service keeps
        // whatever playlist it had.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips the index copy and simply receives the target
            // below.
            if (servicePlaylist != null) {
                // Both callers assign the new playlist to the field before calling, so playlist
                // and targetPlaylist are the same object here. If the service's playlist is equal
                // to it, nothing needs copying. Otherwise it must at least be the same playlist by
                // isSamePlaylist, or the method returns without handing the target to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The servicePlaylist must be equal to the activity playlist to be altered.
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    // The service's current index is used only while it still points at the item
                    // the service is playing. Otherwise the playing item is looked up in the
                    // target, first as an item and then by its URI. A service with no current item
                    // yields -1.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // First, look for the same item in the list.
                            currentTrackIndex = targetPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                // Otherwise, search for URL in list.
                                currentTrackIndex = targetPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1 from a failed lookup, is not
                    // applied, so the target keeps the current index it was built or loaded with.
                    if (targetPlaylist.isValidIndex(currentTrackIndex)) {
                        targetPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied whenever the service has a playlist, so
                // the list rows can show playing or paused for the right track.
                targetPlaylist.playbackState = audioService.getState();
            }
            // Set this current playlist to the service.
            audioService.setPlaylist(targetPlaylist);
            // Handing over a playlist always resets startPosition to 0, the same step taken in
            // playTrack, onClick and the playlist receiver.
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file and passes maxAge in milliseconds
     * through unchanged. onCreate passes 86400000 normally and 0 when track info is being
     * restored, and onRestart always passes 86400000. The outcome comes back as one of the
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("nl.ixvarex.apps.Audio453945.PlaylistManager.action.LOAD", null, this, Audio453945_PlaylistManager.class);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio453945_playlist.json");
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself reaches the manager through
     * its static current playlist. That is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("nl.ixvarex.apps.Audio453945.PlaylistManager.action.SAVE", null, this, Audio453945_PlaylistManager.class);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio453945_playlist.json");
        Audio453945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Unlike load and save, this intent is built on the application context. The manager
        // receives an empty playlist shell plus four resource-array ids from which it builds the
        // tracks.
        Intent intent = new Intent("nl.ixvarex.apps.Audio453945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio453945_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistPath = "Audio453945/playlist_860702_266178_453945";
        builder.source = Playlist.Source.AUTOMATIC;
        // The shell starts with the modes currently stored in preferences, so an expanded playlist
        // matches the indicators.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();
        Audio453945_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453945_track_files);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453945_track_titles);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453945_track_descriptions);
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453945_track_types);

        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.FILENAME", "Audio453945_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager persist the result itself, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("nl.ixvarex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown after the request is started. If the options menu does not exist yet,
        // showRefreshItem remembers the request for onCreateOptionsMenu.
        showRefreshItem();
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION which is -1, are dropped so playTrack
        // never receives them.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its group id for the action and the row position as its item id, which
        // is how onContextItemSelected recovers the position. An invalid position builds an empty
        // menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sharing and sound entries, but it gets a generic header
            // and no track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices that report a phone type, the same
            // condition setTrackAsSound checks again before setting a ringtone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(DOWNLOAD_RING_TONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(DOWNLOAD_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(DOWNLOAD_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
    * Get all class names of the navigation menu.
    *
    * @return The set of activity class names.
    */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio453945_activity_title);
    }

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills in;
     * showDialog and removeDialog refer to them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. Renaming one loses
     * that value on the next restore.
     */
    private static final String ShowingTrackInfoState = "ShowingTrackInfo";
    private static final String GettingTrackInfoState = "GettingTrackInfo";
    private static final String LastBad7HtmlState = "LastBad7Html";

    private static final String TrackInfoTitleState = "TrackInfoTitle";
    private static final String TrackInfoAlbumState = "TrackInfoAlbum";
    private static final String TrackInfoArtistState = "TrackInfoArtist";
    private static final String TrackInfoYearState = "TrackInfoYear";
    private static final String TrackInfoShoutcastState = "TrackInfoShoutcast";
    private static final String TrackInfoDescriptionState = "TrackInfoDescription";
    private static final String TrackInfoScrollYState = "TrackInfoScrollY";
    private static final String StatusTextState = "StatusText";
    private static final String StartProgressWhenActionReadyState = "StartProgressWhenActionReady";
    private static final String NeedRefreshActionState = "NeedRefreshAction";
    private static final String PlaylistIsExpandableState = "PlaylistIsExpandable";

    // Context menu groups.
    private static final int DOWNLOAD_RING_TONE = 1;
    private static final int DOWNLOAD_NOTIFICATION_SOUND = 2;
    private static final int DOWNLOAD_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Further context menu group ids, handled in onContextItemSelected next to the five groups
     * above.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int MENU_CACHE_ITEM = 12;
    private static final int MENU_DELETE_FROM_CACHE_ITEM = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_RESUME_ITEM = 15;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_RESET_ITEM = 18;
    private static final int MENU_DELETE_FROM_STORE_ITEM = 19;

    /**
     * Each value is both the pendingType and the permission request code, so
     * onRequestPermissionsResult can tell from the code alone which sound type was waiting.
     */
    private static final int WRITE_AUDIO_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int WRITE_AUDIO_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int WRITE_AUDIO_PERMISSION_REQUEST_ALARM = 3;

    private static boolean defaultFlag = true;

    /**
     * Static, so all instances share it; isOptionEnabled asks it about the option named none.
     */
    private static AndromoActivity.OptionChecker adController = new AndromoActivity.OptionChecker();

    /**
     * Default tints, replaced by applyThemeColors once the toolbar theme or applyControlsColors
     * supplies a color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlsColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; active states use
     * accentColor.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Feature switches. Each one gates both adding a context menu entry and acting on it, so
     * turning one off also ignores any selection of that entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Track-info dialog content. showTrackInfo or the track-info callback fills it,
     * onPrepareDialog displays it, and onSaveInstanceState saves it, so the dialog can be rebuilt
     * after the activity is recreated.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * The running info lookup and the item it is for. The progress dialog's cancel and onDestroy
     * cancel the task. pendingItem is also saved, so onCreate can treat a restore as showing track
     * info.
     */
    CancellableTask pendingTask;
    AudioItem pendingItem;

    /**
     * -1 until onCreate resolves it. The sharing code uses it to name the audio source when
     * nothing else is available.
     */
    int sourceId = -1;

    /**
     * The list shown on screen. It is replaced by manager broadcasts, by the built-in list in
     * onCreate, or by the service's own instance when onServiceConnected finds the same playlist
     * there.
     */
    private Playlist playlist;
    private TrackLoadTask trackLoadTask;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight. onStart then does not bind twice, and onStop
     * unbinds even before the connection callback arrives.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the return value of bindService in onStart and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped by each blinker tick so the current-time label alternates.
     */
    private boolean blinkState = false;
    /**
     * Mirrors the text last given to setTrackTitle, even when no title view exists. Several
     * branches compare it with the no-track placeholder.
     */
    private String statusText;

    /**
     * URL whose stream info lookup last failed. It is volatile because lookup callbacks write it
     * and isNewUrl reads it, possibly on different threads.
     */
    volatile String lastBadUrl;

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity,
     * where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * refreshMenuItem exists only while the menu keeps the refresh entry. progressStartPending
     * remembers a progress request made before the menu was built. refreshNeeded and
     * playlistExpandable decide whether the refresh entry is kept and whether the playlist is
     * saved or reloaded.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra, with -1 meaning none. It is
     * consumed by onServiceConnected or refreshPlaylistAdapter, whichever first finds both a
     * playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private boolean retainingInstance;

    // Type of sound to set, while waiting for a permission of the user.
    private int pendingType = -1;

    // Index of the track to set as sound, while waiting for a permission of the user.
    private int pendingTrackIndex = -1;

    /**
     * One toast is reused, so a quick second message replaces the first instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Assigned in onCreate; many methods use recyclerView without checking it for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * An accent of -1 means take the text color of the toolbar theme. If no toolbar theme is set,
     * accentColor keeps its previous value.
     */
    private void applyThemeColors(int accent) {
        // Theme accent may be overridden by the toolbar theme.
        if (accent == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.createThemeContext(this, themeResId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        // Inactive indicators use the theme's secondary text color derived from the accent, or the
        // accent itself when there is no toolbar theme.
        controlColor = accentColor;
        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // Get theme with specified defaults.
            Context wrappedContext = ThemeUtils.createThemeContext(this, themeResId);

            // Determine the color of the inactive indicators.
            controlColor = ThemeUtils.getSecondaryTextColor(wrappedContext, accentColor);
        }

        // Buttons, title and times take the accent. Only the shuffle and repeat indicators take
        // controlColor, and updateShuffleIndicator and updateRepeatIndicator tint them again later
        // according to the mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
    * Set the colors of the music controls.
    */
    @Override
    protected final void applyControlsColors(int controlsColor, int accentColor) {
        // Set controls row background color, unless the color is -1.
        if (controlsColor != -1) {
            // Stored so the controls row keeps this background; a value of -1 leaves both the
            // stored color and the background unchanged.
            this.controlsColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        // Set the control buttons and time/position indicators.
        applyThemeColors(accentColor);
    }

    /**
     * This file holds the shuffle and repeat modes. It is separate from the activity-private
     * preferences that savePosition writes and refreshPlaylistAdapter reads.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("nl.ixvarex.apps.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Try to read from saved preferences first.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With preferences available, the stored name or OFF is parsed with valueOf. valueOf
            // never returns null but throws for an unknown name, so the fallback below only runs
            // when no preferences object is returned.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            // Use default mode, from (last shown) playlist or audio service.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under PLAYLIST_MODE with SEQUENTIAL as the default. As with the repeat mode,
            // the fallback below is reached only without a preferences object.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (mode == null) {
            // Use default mode, from (last shown) playlist or audio service.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is, for refreshPlaylistAdapter to
            // scroll back to. commit writes synchronously, before onPause returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // A check used throughout: true only when the service is bound and holds the same playlist
        // as the screen, so the controls do not act on another activity's playback.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canEdit = true;
        // Before Android M, writing system settings needs no runtime grant, so the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canEdit = Settings.System.canWrite(this);
        }
        return canEdit;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the device is treated as able to take a ringtone; otherwise
        // any phone type other than NONE counts.
        if (telephony == null) {
            // Assume setting ringtone is possible.
            return true;
        }
        int type = telephony.getPhoneType();
        return (type != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showToast(String message) {
        // Null and empty messages are ignored. The toast is created once with empty text, and
        // after that only its text changes.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress. With no menu yet, the
        // request is stored and onCreateOptionsMenu replays it.
        progressStartPending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshItem() {
        // Also drops a stored request, so a menu built later does not show progress for an
        // operation that has finished.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void updatePlaybackUi() {
        // The view is looked up again on each call because onStop clears the cached seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            // Before seekBar is initialized, it is too early to update UI.
            return;
        }

        // Only a bound service playing this playlist drives the UI. Anything else resets the
        // controls to a disabled, no-track state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            // The duration becomes the seek bar maximum, so positions from the service and from
            // POSITION_CHANGED share its unit.
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The service's title is shown only when no title is set or the placeholder is
                // showing, so an error text or a newer broadcast title is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String curText;
                // A position or duration of -1 shows 0:00. For example, a duration of -1 gives a
                // total of 0:00 while a valid position still shows its formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    curText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    curText = "0:00";
                }
                setCurrentTime(curText);
                int duration = audioService.getDuration();
                setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");
                // While playing, progressRunnable is scheduled to refresh the position once per
                // second, and it keeps rescheduling itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each call. It seeks only for user drags and
            // only while this playlist is playing, but it updates the time label for any user
            // drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only trigger seek action if the user requested a position.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The buttons follow the service's actual playing state, which updatePlayPauseButtons
            // filters again through isPlayingThisPlaylist.
            updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows may still show a playing or paused indicator, so the list is redrawn in this
            // reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so later comparisons with the
        // placeholder see the intended text.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The caller's flag counts only when this playlist is the service's, so another activity's
        // playback leaves the play button showing. When both buttons exist, exactly one of them is
        // visible afterward.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String curStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curStr);
        }
    }

    private void setTotalTime(String totalStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalStr);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only re-tints with the accent and keeps the current drawable; the other
            // cases reset the drawable and use the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Shuffling happens only on a switch to SHUFFLE. Switching back to SEQUENTIAL changes the
        // mode field without calling anything to reorder the list here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is shuffled separately only when its order differs from the
            // one just shuffled. When it is the same object or has the same order, one shuffle
            // keeps both in step.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // The mode is persisted, so getShuffleMode, which reads preferences first, returns it from
        // now on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through its own setter, while the activity playlist's field is
        // set directly. The mode is then persisted under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
    * Runnable that updates the seek bar progress and the time display.
    */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // A null service ends the loop, because the runnable reschedules itself only further
            // down.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Continue updating progress bar as long as playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private boolean isNewUrl(String url) {
        // Returns false for null and for the last URL that failed, so onPrepareDialog skips a
        // network lookup that just failed; any other URL counts as new.
        return url != null && !url.equals(lastBadUrl);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means the progress dialog's cancel listener no longer cancels a
        // lookup that has already finished.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted because this can be called from a lookup callback, and the
            // managed dialogs are changed on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    String shoutcast;
                    // The placeholder is recognised by reference, so only the object returned by
                    // StreamInfo.none() counts as empty info.
                    if (info != null && info != StreamInfo.none()) {
                        String newLine = System.getProperty("line.separator");
                        // Example: for item title A with current song B, the title becomes A, a
                        // blank line, then B. An empty current song leaves just A.
                        if (info.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero online value is shown as online.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups never supply artist, album or year, so those sections are
                    // emptied here and hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog once through onCreateDialog and then calls
                    // onPrepareDialog each time, which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void saveToStorageWithPermission(final int type, int trackIndex) {
        // First, mark pending type and index.
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        // Without the storage grant the request goes out and the method returns. The answer
        // arrives in onRequestPermissionsResult with the type as request code, and that method
        // uses pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show the request permission rationale
            boolean mustShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When the system asks for a rationale, the request is made only after the user
            // confirms. Cancelling or declining clears the pending values.
            if (mustShowRationale) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio453945.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String mesg = getString(R.string.file_save_permission_request);
                showConfirmDialog(mesg, buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // Reaching this point means that writing to external storage is already allowed.
        switch (type) {
            // Already granted: the sound is set at once and the pending values are cleared.
            case WRITE_AUDIO_PERMISSION_REQUEST_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_AUDIO_PERMISSION_REQUEST_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_AUDIO_PERMISSION_REQUEST_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when canWriteSettings is false. Confirming opens the system screen that grants this
     * package the right to write settings, and its result returns to onActivityResult under
     * request code 50.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        // First, mark pending type and index.
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a fixed string matching the Java package; it is not
                        // read from getPackageName.
                        settingsIntent.setData(Uri.parse("package:nl.ixvarex.apps"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        String mesg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(mesg, buttonListener, cancelListener);
    }

    private void setTrackAsSound(int pos, int type) {
        boolean isExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Each check below ends with a long toast and no service call: media not mounted, no
        // playlist, no item at pos, a live stream, or a ringtone on a device without a phone.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageAvailable = true;
        }
        if (!isExternalStorageAvailable) {
            // soundTypeLabel puts the sound type into the message and throws for any type other
            // than the three RingtoneManager types it handles.
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.sourceType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type
        // as extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("nl.ixvarex.apps.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("nl.ixvarex.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("nl.ixvarex.apps.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String soundTypeLabel(int type) {
        // Maps the three RingtoneManager types to their labels; every caller in this class passes
        // one of those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void stopBlinking() {
        // Restores the label's visibility because the blinker may have stopped on its invisible
        // phase. Without a cached currentTimeView nothing happens.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
    * Check whether the cached file of a track exists.
    */
    private boolean isCachedFileAvailable(String path) {
        // Requires the cache service to be bound, and a non-empty path that names an existing
        // file. CacheSyncTask calls it from its background thread.
        return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
    }

    /**
    * Function that gets called if a new track is selected and may need to start playing.
    */
    private void playTrack(int pos) {
        if (playlist != null) {
            // The activity playlist's current index is moved before the service sees the playlist,
            // so the play intent and the shared playlist agree on the track.
            playlist.setCurrentIndex(pos);
        }

        // The item comes from the adapter rather than the playlist. A null adapter or item, or no
        // service, leaves only the index change.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null && audioService != null) {
            // Resetting startPosition and turning playWhenReady off before the play intent is the
            // same sequence used wherever a track is started or stopped from the list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);

            // The play action and the service class are taken from the service instance, and the
            // track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clear cached title view, as playing another track means the status text will change.
            trackTitleView = null;
            // audioService stays set after a disconnect, so this can run while unbound. Binding
            // with the same intent restores status and position updates. The method then returns
            // before updatePlaybackUi, which onServiceConnected will call.
            if (!serviceConnected) {
                // Not yet bound to service, so do that as well, so status text and position info can be fetched.
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and its get fills
            // audioService; the null checks below cover a get that returns null.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceConnected = true;
            // The UI is refreshed before the playlist check below, so it reflects the service's
            // playlist as it was found.
            updatePlaybackUi();

            // Start blinking the time indicator if paused.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure that the service does use the same playlist as this activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. If it is the same playlist, the
                // activity adopts the service's instance and points the adapter at it, so both
                // share one current index and state. A different playlist is left alone. An empty
                // or missing playlist is replaced by this activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A requested track takes priority over a plain autoplay request. Both are cleared
                // here, so refreshPlaylistAdapter does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    // Play the requested track.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Now that we're guaranteed to have a service, update the indicators again.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeat = getRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept so later code can still send intents, and serviceConnected
            // being false lets playTrack bind again.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The order matters: the current cache file is selected first, the older file is
            // merged in, and only then does the sync task read item state.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Load current item cache file, into map.
            audioCacheService.switchFile("audio_cache.dat");
            // Load datafile from previous version into map.
            audioCacheService.requestMergeLoad("Audio453945_cache.dat");

            // Bring the cache state of the playlist items in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground reads every value
            // through it on a worker thread.
            cacheSyncTask.activity = Audio453945.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, onStop does not unbind a connection that is already gone.
            cacheBound = false;
            trackLoadTask = null;
        }
    };

    /**
    * Periodic blinking of the current time.
    */
    private BlinkTask timeBlinker = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTask tick. With no cached currentTimeView the tick does nothing
            // and blinkState is not flipped.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument; the
        // cancel listener covers a dialog dismissed by cancelling.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

    private void refreshPlaylistAdapter() {
        // Before onCreate has set recyclerView there is nothing to refresh, and any pending
        // autoplay waits for a later call.
        if (recyclerView == null) {
            return;
        }

        // Create and set new adapter for this playlist.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both listeners and with the
            // row layout. Later calls only swap the playlist, so the existing adapter stays in
            // place.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio453945));
        } else {
            // Advise adapter that it should load a new list.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePosition, or 0, is scrolled into view.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle a pending auto play request, now that both playlist and service are available.
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a paused session of this playlist is not restarted. Example: autoPlayTrack 3 while
            // this playlist is paused keeps the pause and still resets autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and leaves autoPlayPending as
                // it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected final boolean isOptionEnabled() {
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because every receiver registration in onStart, and every removal in
        // onStop, goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        initToolbar(R.string.Audio453945_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                // The inflate failed, so just hide the ViewStub widget.
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set click listeners on the control buttons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the recyclerView view that holds the actual playlist data.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is looked up without a null check. The layout manager is kept in a field so
        // that savePosition and refreshPlaylistAdapter can read and restore the scroll row.
        recyclerView.setHasFixedSize(true);

        // Attach layout manager to the RecyclerView.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = AudioSourceNames.getSourceId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // showingTrackInfo is restored, and a saved pendingItem also counts as restoring, so
            // the playlist load below passes maxAge 0 instead of one day.
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoState);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(LastBad7HtmlState);
            pendingItem = savedInstanceState.getParcelable(GettingTrackInfoState);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleState);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumState);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistState);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearState);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastState);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionState);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYState, 0);

            // The saved title is shown right away, before any service state is available.
            statusText = savedInstanceState.getString(StatusTextState);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(StartProgressWhenActionReadyState);
            refreshNeeded = savedInstanceState.getBoolean(NeedRefreshActionState);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableState);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when absent. autoPlayPending is cleared here, so only an
            // explicit track index asks for autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from file and arrives by
        // broadcast. A fixed playlist is built synchronously from the resource arrays and shown at
        // once.
        if (!Audio453945_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453945_track_types, R.array.Audio453945_track_files);
            if (playlistExpandable) {
                // refreshNeeded keeps the refresh entry in the options menu for expandable
                // playlists.
                refreshNeeded = true;
                // Consider the saved playlist stale after one day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistPath = "Audio453945/playlist_860702_266178_453945";
                // addTracks returns the builder, so it is reassigned before the remaining
                // fields are set.
                builder = builder.addTracks(this, R.array.Audio453945_track_files, R.array.Audio453945_track_titles, R.array.Audio453945_track_descriptions, R.array.Audio453945_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // When the manager is busy no new request is sent. On a fresh start the flags are
            // computed here, because no saved state supplies them.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio453945_track_types, R.array.Audio453945_track_files);
            }
            // An expansion in progress shows the refresh progress now; its PLAYLIST_EXPANDED
            // broadcast or its error hides it.
            if (Audio453945_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
            // The playlist the manager already holds is shown until its broadcast replaces it.
            playlist = Audio453945_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }
        }
        // Allow volume keys to control the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only stops a lookup that is still running. After
                        // showTrackInfo has cleared pendingTask, this listener does nothing more.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry becomes an always-visible action with its icon, or is removed when
        // sharing is off.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made earlier
        // is replayed now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The common base-class menu entries are added last, and they decide the return value.
        return super.createCommonOptionsMenu(menuInflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cleanup
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service reference is dropped here; onStop is where it is unbound.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses. If settings are now
        // writable, the flow continues to the storage permission step; otherwise the pending
        // request is discarded.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    // Continue setting the track as sound, now that settings may be written.
                    saveToStorageWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_AUDIO_PERMISSION_REQUEST_RINGTONE: {
                // The request code equals the stored pendingType, and pendingTrackIndex still
                // holds the row chosen when the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_AUDIO_PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_AUDIO_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default : {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // The pending values are cleared for every code, granted or not, including codes passed to
        // the base class.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs each time a managed dialog is shown. For DIALOG_TRACK_INFO each section (artist, album,
     * year, stream info, description) is shown only when its text is non-empty. For
     * GETTING_TRACK_INFO it starts the background lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the dialog is meant to show and its view exists; the
            // stored fields stay as they are.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows a fixed placeholder text.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown only for a non-empty value
                // and hidden otherwise. The same pattern repeats for album, year, stream status
                // and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHead != null) {
                        albumHead.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHead != null) {
                        yearHead.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status text is non-empty only after a successful stream lookup; file
                // and asset info leave it empty.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHead != null) {
                        shoutcastHead.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore scroll position to last position, after the layout has been set up.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out, so the saved offset
                            // applies to the final height. trackInfoScrollY is 0 for fresh info
                            // and the saved value after a restore.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHead != null) {
                        descriptionHead.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO) {
            // At this point, start the asynchronous task.
            final AudioItem item = pendingItem;
            // Without a pending item the lookup cannot start; the else branch at the end handles
            // that case.
            if (item != null) {
                // Live streams query their stream status; other items read their tags from an
                // asset or from the URI.
                if (item.sourceType.isLive()) {
                    // A URL that failed last time skips the network call, and the dialog shows
                    // without stream status.
                    if (isNewUrl(item.uri)) {
                        StreamInfoTask.Listener streamInfoListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                AudioItem pendingTrack = pendingItem;
                                // A null or offline result is replaced by the none placeholder.
                                // The URL is recorded as bad only if the dialog is still waiting
                                // for this same track.
                                if (info == null || info.online == 0) {
                                    if (pendingTrack != null && pendingTrack.isSameTrack(item)) {
                                        lastBadUrl = item.uri;
                                    }
                                    info = StreamInfo.none();
                                }
                                // If track info display is pending...
                                if (pendingTrack != null && pendingTrack.isSameTrack(item)) {
                                    showTrackInfo(item, info);
                                }
                            }

                            @Override
                            public void onPageFetched(String html, int responseCode) {
                                if (responseCode == -3
                                        || responseCode == -1) {
                                    lastBadUrl = html;
                                }
                            }
                        };
                        // The task is kept in pendingTask so that the progress dialog's cancel can
                        // stop it.
                        pendingTask = new StreamInfoTask(streamInfoListener);
                        String url = item.uri;
                        ((StreamInfoTask)pendingTask).execute(url);
                    } else {
                        showTrackInfo(item, StreamInfo.none());
                    }
                } else {
                    // The callback clears the pending values at once and posts the rest. A null
                    // trackInfo leaves artist, album and year empty, so those sections are hidden.
                    TrackInfoCallback itemLoadListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            pendingItem = null;
                            pendingTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        String album = "";
                                        String artist = "";
                                        String year = "";
                                        if (trackInfo != null) {
                                            album = trackInfo.album;
                                            artist = trackInfo.artist;
                                            year = trackInfo.year;
                                        }
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset names are relative to the playlist folder. For folder audio and URI
                    // one.mp3 the file opened is audio/one.mp3, while a null or empty folder uses
                    // the URI alone.
                    if (item.isAsset()) {
                        pendingTask = new AssetInfoTask(itemLoadListener);
                        try {
                            String name = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !folder.isEmpty()) {
                                name = folder + "/" + name;
                            }
                            ((AssetInfoTask)pendingTask).execute(getAssets().openFd(name));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the
                            // dialog still shows the title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO);
                                        showTrackInfo(item, StreamInfo.none());
                                    }
                                });
                            }
                        }
                    } else {
                        // Every other URI is read by ItemLoadTask, which reports through the same
                        // callback.
                        pendingTask = new ItemLoadTask(itemLoadListener);
                        ((ItemLoadTask)pendingTask).execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, for example when the dialog is
                // re-prepared after a restore, so it is removed and the lookup reported as failed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_TRACK_INFO);

                            Toast.makeText(Audio453945.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the item of the current shuffle mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The mode comes from preferences; anything other than SEQUENTIAL checks the on
                // item.
                MenuItem shuffleItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the item of the current repeat mode.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF, and any mode not matched below, checks the off item.
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set. The repeat items count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                    String text = "";
                    // With a loaded track, the text names the title unless it is the placeholder,
                    // and a remote item appends its URI. Example: title T with remote URI U gives
                    // the listening text for T, a space, then U.
                    if (audioService != null && audioService.isTrackLoaded()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    } else {
                        // Without a loaded track, the playlist's current item is described
                        // instead, when there is one.
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            text = buildTrackDescription(playlist.getCurrentItem());
                        }
                    }
                    // With nothing else to share, the text names the audio source for sourceId.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AudioSourceNames.getName(this, sourceId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;
            case R.id.refresh: {
                    // The scroll row is saved first, so the list can return to it when the
                    // expanded playlist is shown.
                    savePosition();
                    expandPlaylist();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent is sent only when there is a service; the item counts as
                    // handled either way.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the listening text for an item. Example: title Song with artist A, no album and year
     * 1999 gives Song (A, 1999), and a remote item then appends a space and its URI. An item
     * without a title uses its URI. A null item or an empty URI leaves the wrapped text empty.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String extra = title;
                // Artist, album and year are joined with commas in that order, skipping empty
                // ones. The parentheses appear only if at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                }
                trackText = item.isRemote() ? ((extra.length() > 0) ? extra + " " : extra) + item.uri : extra;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the current playlist to the service and starts at its current index, or
            // at index 0 when there is no playlist; PLAYER_TYPE is always 0 here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the audio service.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Select previous song.
                // If the audio service is playing this playlist, then move the track in the audio service.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    // Have the visible list item display the updated state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Select next song.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // The activity playlist advances itself with the MANUAL trigger, and the rows
                    // redraw to show the new current track.
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles the stored mode and confirms the change
                // with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                // its own toast.
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position of the track in the playlist.
        int position = item.getItemId();
        // -1 marks an entry that the playlist rows did not add, and the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_TRACK_INFO:
                // The info lookup starts in onPrepareDialog once the progress dialog is shown,
                // using the pendingItem set here.
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                return true;
            case DOWNLOAD_RING_TONE:
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings grant first and then external
                    // storage. Each step may leave the activity for a prompt and continues from
                    // onActivityResult or onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(WRITE_AUDIO_PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_AUDIO_PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case DOWNLOAD_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(WRITE_AUDIO_PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_AUDIO_PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                return true;
            case DOWNLOAD_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(WRITE_AUDIO_PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(WRITE_AUDIO_PERMISSION_REQUEST_ALARM, position);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            String shareText = buildTrackDescription(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AudioSourceNames.getName(this, sourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY_ITEM:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if (playItem != null && playItem.isDownloadable() && !playItem.sourceType.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents with the same code and an equal intent are reused by the
                        // system and would keep the first extras.
                        int requestCode = IdGenerator.next();

                        // Intent to play the track when the download of the file is done.
                        Intent cacheIntent = new Intent("nl.ixvarex.apps.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("nl.ixvarex.apps.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            cacheIntent.putExtra("nl.ixvarex.apps.extra.PLAYLIST_ID", playlist.id);
                        }
                        cacheIntent.putExtra("nl.ixvarex.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio453945_PlaylistManager.getActionPrefix());
                        String title = playItem.title;
                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("nl.ixvarex.apps.extra.TITLE", title);
                        }
                        // A pending intent that loads the saved playlist file is attached as an
                        // extra, alongside the playlist id and the manager prefix.
                        Intent loadIntent = Audio453945_PlaylistManager.buildLoadIntent(this, "Audio453945_playlist.json");
                        cacheIntent.putExtra("nl.ixvarex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service starts the download itself; otherwise a DOWNLOAD
                        // command with AUTOPLAY true starts the cache service.
                        if (audioCacheService != null) {
                            // When the cache service is available, delegate the action to the cache.
                            audioCacheService.startDownload(playItem.uri, false, true, pendingIntent);
                        } else {
                            // Cache service is not available at the moment, so start the download directly.
                            Intent downloadIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", playItem.uri);
                            downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case MENU_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.sourceType.isLive()) {
                        // Caching without playback: the bound service's downloadFile, or otherwise
                        // a DOWNLOAD command with AUTOPLAY false.
                        if (audioCacheService != null) {
                            // When the cache service is available, delegate the action to the cache.
                            audioCacheService.downloadFile(cacheItem.uri);
                            return true;
                        }
                        // Cache service is not available at the moment, so start the download directly.
                        Intent downloadIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", cacheItem.uri);
                        downloadIntent.putExtra("nl.ixvarex.apps.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case MENU_DELETE_FROM_CACHE_ITEM:
                // Needs a bound cache service, which cancels the item's download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        audioCacheService.cancelDownload(removeItem.uri);
                    }
                }
                return true;
            case MENU_PLAY_ITEM:
            case MENU_RESUME_ITEM: {
                // Play and resume share playTrack, which starts playback through the service.
                playTrack(position);
                return true;
            }
            case MENU_PAUSE_ITEM:
                // Pause and stop act only when the service holds this playlist and this row is its
                // current track; otherwise the selection is consumed with no effect.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case MENU_STOP_ITEM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case MENU_RESET_ITEM:
                if (audioService != null && playlist != null) {
                    boolean refreshUi = false;
                    // For the current track the player seeks to 0 and the cached position is reset
                    // too. For any other track only the stored position is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Reset the playing track to the start.
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        refreshUi = true;
                    } else if (audioCacheService != null) {
                        // Reset the saved audio position for the track.
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        refreshUi = true;
                    }
                    if (refreshUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_DELETE_FROM_STORE_ITEM:
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(position);
                    if (removeItem != null) {
                        // Deletion goes through the bound cache service, or otherwise through a
                        // DELETE command to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(removeItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("nl.ixvarex.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("nl.ixvarex.apps.extra.FROM_URI", removeItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup runs; its presence marks a restore in onCreate.
        if (pendingItem != null) {
            outState.putParcelable(GettingTrackInfoState, pendingItem);
        }
        outState.putString(LastBad7HtmlState, lastBadUrl);
        outState.putBoolean(ShowingTrackInfoState, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // scroll value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYState, trackInfoScrollY);
            }
        }

        outState.putString(TrackInfoTitleState, trackInfoTitle);
        outState.putString(TrackInfoAlbumState, trackInfoAlbum);
        outState.putString(TrackInfoArtistState, trackInfoArtist);
        outState.putString(TrackInfoYearState, trackInfoYear);
        outState.putString(TrackInfoShoutcastState, trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionState, trackInfoDescription);

        outState.putBoolean(StartProgressWhenActionReadyState, progressStartPending);
        outState.putBoolean(NeedRefreshActionState, refreshNeeded);
        outState.putBoolean(PlaylistIsExpandableState, playlistExpandable);

        // statusText is saved so that onCreate can show the last title immediately.
        outState.putString(StatusTextState, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When playlist supports expanding, refresh it.
        if (this.playlistExpandable) {
            AdManager.onRestart();

            // A last status of EXPANDED re-expands from the resources, and SAVED reloads the file
            // with the one-day limit. Any other status starts nothing.
            PlaylistStatus status = Audio453945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load saved playlist, but consider the content stale if it is older than one day.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Indicate we will be retaining this instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Determine how podcasts are played.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when the activity is neither connected nor already binding. The
        // START intent's PLAYER_TYPE is 0, as in onClick.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("nl.ixvarex.apps.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("nl.ixvarex.apps.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Bind the cache service; cacheConnection starts cacheSyncTask once it is connected.
        cacheBound = bindService(new Intent("nl.ixvarex.apps.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Register receiver for messages from the audioService.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when none exists, and onStop sets it
            // back to null, so each start and stop cycle registers each receiver once.
            IntentFilter audioServiceFilter = new IntentFilter("nl.ixvarex.apps.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("nl.ixvarex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("nl.ixvarex.apps.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("nl.ixvarex.apps.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("nl.ixvarex.apps.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register receiver for messages from the setRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("nl.ixvarex.apps.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("nl.ixvarex.apps.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Register receiver for messages from the playlistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("nl.ixvarex.apps.Audio453945.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Set current track status on the view.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is idle.
        if (playlistExpandable && !Audio453945_PlaylistManager.isSavingOrExpanding(this)) {
            // Never save the playlist while the playlist is being saved or expanded.
            savePlaylist();
        }

        // Spin down cacheSyncTask.
        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache service is unbound; its loop checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Spin down audioCacheService.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Spin down audioService, also a bind still in flight or one whose service disconnected.
        if (serviceConnected || serviceBinding) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // Spin down audioServiceReceiver.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Spin down setRingtoneReceiver.
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Spin down playlistManagerReceiver.
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleanup.
        trackTitleView = null;
        // Cached views are dropped so that later calls look them up again after a restart.
        seekBar = null;

        // Any refresh progress is hidden, and a stored progress request is dropped.
        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row and playback state are written on every pause.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
    * Task that brings the cache state of the playlist items in line with the files and the player.
    */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every value is read through it.
         */
        Audio453945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without a playlist or a bound cache service, and the result then
            // stays false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and network availability are read once for the whole pass.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean networkAvailable = CachePreferences.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches no row, so
                    // no row counts as current.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once onStop has cancelled the task.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag with no usable file is cleared. A DOWNLOADED
                                // state without the flag is confirmed when the file exists, or
                                // reset to NONE otherwise. Example: a file deleted while flagged
                                // gives setItemDownloaded false.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With a network, a queued download of a downloadable, non-live
                                // item is started again. A PLAYING or STREAMING mark on any row
                                // the service is not currently playing becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.sourceType.isLive()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged in any other state.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled, using the same
                    // rules as above, and play states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass completed and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
