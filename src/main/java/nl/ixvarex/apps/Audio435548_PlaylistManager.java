/*
 * A background service that loads, expands and saves playlists on request and reports each outcome
 * as a local broadcast. onHandleIntent runs queued commands one at a time on the IntentService
 * worker thread, while onStartCommand sees a cancel command first, on the calling thread, so it
 * can flag the running loader or expander. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, which the static is… helpers read from other
 * components. The last loaded or expanded playlist is kept in a static field, and expand and save
 * act on it, so a load or setCurrentPlaylist must come first.
 */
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

public class Audio435548_PlaylistManager extends IntentService
{
	/**
	 * Suffix shared by the action, extra and preferences names below.
	 */
	private static final String PREFID = ".PlaylistManager";

	// Broadcast actions:
	private static final String ACTION_PREFIX    = "nl.ixvarex.apps.Audio435548" + PREFID + ".";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Commands this service accepts, followed by broadcasts it sends through
	 * LocalBroadcastManager, so receivers must register there rather than with the system.
	 */
	public static final String
	UI_COMMAND_LOAD =
		ACTION_PREFIX + "action.LOAD",
	UI_COMMAND_EXPAND =
		ACTION_PREFIX + "action.EXPAND",
	UI_COMMAND_SAVE =
		ACTION_PREFIX + "action.SAVE",
	UI_COMMAND_CANCEL =
		ACTION_PREFIX + "action.CANCEL",
	BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED",
	BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
	BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys use a prefix unlike the action prefix and are private, so any intent carrying
	 * them must be built inside this class.
	 */
	private static final String
	EXTRA_PREFIX        = "nl.ixvarex.apps" + PREFID + ".extra.",
	EXTRA_STATUS        = EXTRA_PREFIX + "STATUS",
	EXTRA_FILENAME      = EXTRA_PREFIX + "FILENAME",
	EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "PLAYLIST_ID",
	EXTRA_FILES_RES_ID  = EXTRA_PREFIX + "FILES_RES_ID",
	EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Preferences file in which the status enum's name is stored under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "nl.ixvarex.apps.Audio435548" + PREFID;
	private static final String PREF_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these objects while the worker thread
	 * is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives a single service instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel command and never cleared within this instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, which applies it only when
	 * the value is positive.
	 */
	static Intent createLoadIntent(Context activity, String playlistFilename) {
		Intent i = new Intent(UI_COMMAND_LOAD, null, activity, Audio435548_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent != null ) {
			String action = intent.getAction();
			if( UI_COMMAND_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if( filename != null && !"".equals(filename) ) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel of either the loader or the expander turns the result into
					// CANCELLED_LOADING, even if a playlist was loaded.
					if( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist leaves the reason in status, for example STALE or
						// NOT_FOUND set by loadPlaylist, and the broadcast carries that name.
						if( playlist != null ) {
							// PlaylistManager -> UI
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = playlist;

							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						} else {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if( UI_COMMAND_EXPAND.equals(action) ) {
				// Expands the current playlist and saves it afterwards
				// if asked to.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				if( current != null ) {
					String playlistId = current.id;
					int filesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArray = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArray = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = expandPlaylist(filesArray, titlesArray, descriptionsArray, trackTypesArray, current);
					// When the cancelled flag stopped expandPlaylist early, it has already
					// broadcast CANCELLED_EXPANDING and returned null, so the branch below also
					// records ERROR_EXPANDING and broadcasts again.
					if( playlistExpander != null && playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if( playlist != null ) {
							setStatus(PlaylistStatus.EXPANDED);

							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							// PlaylistManager -> UI
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);

							// Runs after the expanded broadcast, so the UI sees EXPANDED first and
							// then SAVED or an error.
							if( save ) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( UI_COMMAND_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if( UI_COMMAND_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent is queued, so cancel reaches a load or expand still working on
		// the worker thread: the loader is stopped by setting its state, the expander through
		// cancel().
		if( intent != null ) {
			String action = intent.getAction();
			if( UI_COMMAND_CANCEL.equals(action) ) {
				cancelled = true;
				if( playlistLoader != null ) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if( playlistExpander != null ) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file opens, the loader is neither cancelled nor finished,
	 * and the age check passes. With a maximum of 86400000 and a timestamp 90000000 ms old, age
	 * exceeds the limit and status becomes STALE; a future timestamp gives a negative age and is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null ) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if( playlistLoader.isCancelled() || playlistLoader.isFinished() ) {
					// Nothing to load.
				} else {
					// A positive maximum age rejects playlists that are
					// too old or dated in the future.
					long age = now - playlistLoader.timestamp;
					if( maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.load(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch( FileNotFoundException e ) {
				// FileNotFoundException is an IOException, so it must be caught first to be told
				// apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Any failure, including a null playlist or an empty filename, ends with ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy leaves the loader alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if( playlistLoader != null ) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					saved = true;
				} catch( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		if( !saved ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Copies the stored webpage, blacklist, checksum and expanded stations from the current
	 * playlist into a new expander, then expands it with the four string arrays read from the
	 * given resource ids.
	 */
	private Playlist expandPlaylist(int streamRes, int nameRes, int descriptionRes, int trackTypesRes, Playlist playlist) {
		Playlist expanded = null;
		if( cancelled ) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if( playlist != null ) {
			Resources resources = getResources();
			if( resources != null ) {
				playlistExpander = new Playlist.PlaylistExpander(
						playlist.id,
						playlist.fullName);
				if( playlistExpander != null ) {
					String[] urls = resources.getStringArray(streamRes);
					String[] names = resources.getStringArray(nameRes);
					String[] descs = resources.getStringArray(descriptionRes);
					String[] types = resources.getStringArray(trackTypesRes);
					// Reads the volatile field once for the calls below.
					Playlist.PlaylistExpander expander = playlistExpander;
					expander.lastFetchedWebpage = playlist.lastFetchedWebpage;
					expander.blacklisted = playlist.blacklisted;
					expander.checksum = playlist.checksum;
					expander.expandedStations = playlist.expandedStations;
					expanded = expander.expand(urls, names, descs, types).getPlaylist();
				}
			}
		}
		return expanded;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any command, so every broadcast below can use this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if( filename != null ) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId != null ) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so another component reading the preferences after this call
	 * sees the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if( edit != null ) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not a constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains(PREF_STATUS) ) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled; a pending or running expander always is.
		if( status != PlaylistStatus.SAVING ) {
			if( playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public Audio435548_PlaylistManager() {
		// Names the worker thread.
		super("Audio435548_PlaylistManager");
	}

	/**
	 * Lets other code supply the playlist that expand and save act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
