/*
 * Plays one playlist at a time through a single MediaPlayer created in onCreate and reused for
 * every track. Control arrives as start intents or as direct calls from bound clients, and every
 * change goes out as a local broadcast with the default category. A track moves through load,
 * onPrepared and onCompletion, with prepared, playWhenReady and startPosition deciding whether it
 * starts and where. A playlist of another id is requested from its manager and arrives through
 * onPlaylistLoaded and a one-shot PLAYLIST_LOADED receiver.
 */
package nl.ixvarex.apps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays a playlist with a MediaPlayer. The activities send it the
 * actions below and listen to its local broadcasts; all of its work runs on the main thread.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is also the state of a track
     * prepared while playWhenReady is false.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "nl.ixvarex.apps.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "nl.ixvarex.apps.extra.";
    private static final String BROADCAST_PREFIX = "nl.ixvarex.apps.broadcast.";

    /**
     * The running service, for the playlist managers' static calls (made on their worker thread).
     */
    private static volatile AudioService instance;

    /**
     * Position in milliseconds where the next prepared track starts.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next reset in load or stop; position, duration and
     * seeking depend on it.
     */
    private boolean prepared;
    /**
     * Decides in onPrepared whether the prepared track starts or stays Paused; play and
     * onCompletion set it, pause clears it.
     */
    private boolean playWhenReady;
    private PlaybackState state = PlaybackState.Stopped;

    /**
     * A PLAY intent for another playlist waits here until that playlist's manager has loaded it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * At most one load is awaited: a new request unregisters the previous receiver and replaces
     * its pending id and index.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set last, once the player and broadcast manager exist, so the managers' static calls
        // only see a service that is ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only starts the service; the other actions control playback.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action, including START, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A PLAY naming a playlist other than the loaded one goes through the manager; no id,
            // or the loaded id, plays the index in the current playlist. E.g. id "b" while "a" is
            // loaded loads "b" first, while id "a" plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // STOP also ends the service, though a bound client keeps it alive until it unbinds.
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next move the playlist's index and return whether there is a track to
            // go to; only then is it played.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL marks the move as coming from the user, unlike the AUTOMATIC move in
            // onCompletion.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist. The
     * running service takes it when it plays the same playlist, with the playing track as the
     * current one, or when it waits for it to play a track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted because the manager calls from its worker thread, while playlist, currentItem
            // and pendingPlaylistId belong to the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // E.g. a reloaded copy of the playing playlist, or the playlist a PLAY waits
                    // for; any other playlist is ignored.
                    if (loaded.isSamePlaylist(service.playlist) || loaded.id.equals(service.pendingPlaylistId)) {
                        // Keeps the playing track current in the new copy; if the track is not in
                        // it, the index the manager set stays.
                        int index = loaded.indexOf(service.currentItem);
                        if (index != -1) {
                            loaded.setCurrentIndex(index);
                        }
                        service.setPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the expanded playlist, which the running service takes as
     * a loaded one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played stays loaded; the next track comes from the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.sourceType.isLive();
    }

    /**
     * @return true once the current track is prepared.
     */
    public boolean isTrackLoaded() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return the current track's title, "artist - title" when the artist is known, or "".
     */
    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null) {
            return "";
        }
        String artist = currentItem.artist;
        // E.g. artist "A" and title "T" give "A - T"; an empty or null artist gives "T".
        return artist != null && artist.length() > 0 ? artist + " - " + currentItem.title : currentItem.title;
    }

    /**
     * @return the duration in milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return the position in milliseconds, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; a track still preparing starts at that position.
     */
    public void seekTo(int position) {
        // E.g. seekTo(30000) while preparing stores 30000 and onPrepared seeks there; nothing is
        // broadcast until the track is prepared.
        if (!prepared) {
            startPosition = position;
            return;
        }
        player.seekTo(position);
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Resumes the paused track at the index, or loads and plays the track there (the first one for
     * an index outside the playlist).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // E.g. index 7 in a five-track playlist plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        playWhenReady = true;
        // Resuming needs both the Paused state and the same track by uri and title; otherwise even
        // the same track is loaded again.
        if (state == PlaybackState.Paused && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            load(item);
        }
    }

    /**
     * Prepares the track: assets from the playlist's folder, anything else by its uri.
     */
    private void load(AudioItem item) {
        // reset is needed before setDataSource on a player that has been used, whatever state it
        // is in.
        player.reset();
        prepared = false;
        currentItem = item;
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3"; the player no longer needs the descriptor once
                // setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Cleared even while preparing, so a track that finishes preparing stays Paused instead of
        // starting.
        playWhenReady = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Leaves the player idle but not released, so load can reuse it; with currentItem null, a
        // later play loads its track again.
        player.reset();
        prepared = false;
        currentItem = null;
        startPosition = 0;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops and reports that the current track cannot be played.
     */
    private void fail() {
        // The title is taken before stop, which clears currentItem; with no title the uri is
        // named.
        String title = currentItem.title != null ? currentItem.title : currentItem.uri;
        stop();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Cannot play " + title);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and reset, so only the first track prepared after a seekTo
        // starts there.
        prepared = true;
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        if (playWhenReady) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Moves on as the repeat mode says and plays on, or stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false there is no track to move to, and playback stops with
        // currentItem cleared.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            playWhenReady = true;
            // load is used directly, since next has already set the current index.
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        fail();
        return true;
    }

    /**
     * Asks the playlist's manager to load it (PLAYLIST_LOAD_INTENT) and plays the track once the
     * manager reports PLAYLIST_LOADED; the playlist itself arrives through onPlaylistLoaded.
     */
    private void loadPlaylist(Intent intent, String playlistId, int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        // Without both extras the request is dropped and nothing plays.
        if (loadIntent == null || managerPrefix == null) {
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Only the latest request is awaited; the earlier receiver is removed so its broadcast
        // cannot start the wrong track.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                // The receiver is one-shot: it unregisters itself on the first PLAYLIST_LOADED
                // from that manager prefix.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                // The playlist must have arrived through onPlaylistLoaded, posted to the same main
                // thread, before this broadcast; if it has not, nothing plays and the request is
                // dropped.
                if (playlist != null && playlist.id.equals(pendingPlaylistId)) {
                    play(pendingTrackIndex);
                }
                pendingPlaylistId = null;
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent undoes the registration and the pending id, and the track
            // is not played.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            pendingPlaylistId = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always the ordinal of PlayerType.STREAM, whatever the track's source.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Every broadcast carries the default category, so receivers' filters must include it to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
