/*
 * Runs playlist work on the single worker thread of an IntentService: LOAD reads a saved playlist
 * file, EXPAND builds a full playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts. Each status change is also written to
 * SharedPreferences, so the static query helpers can report progress to other components. The
 * current playlist lives in a static field that the load, expand and save steps all read or
 * replace. Cancel intents are handled on the main thread in onStartCommand, and the worker checks
 * the flags they set after each stage.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76539_PlaylistManager extends IntentService {

	/** Intents */
	private static final String ACTION_PREFIX = "com.mivorio.dev442089.app499692.Audio76539.PlaylistManager.";

	/**
	 * Request actions; onHandleIntent picks the branch by comparing the intent action against
	 * these.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Replies are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app499692.PlaylistManager.extra.";

	/**
	 * Used both as a request extra and as a reply extra, so receivers can match a reply to the
	 * file they asked about.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Resource IDs of the string arrays read by EXPAND; a missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Status preferences
	private static final String STATUS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Drop trailing dot

	private static final String STATUS_PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; setStatus keeps it equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives any one service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set only by onStartCommand when a cancel intent arrives; read on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio76539_PlaylistManager() {
		super("Audio76539_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio76539_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With a max age of 0 the file is read whatever its age, unlike the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading, so a cancel that arrived during the load suppresses both the
			// loaded and not-loaded broadcasts.
			if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result covers stale, not found, failed and IO-error cases; the not-loaded
			// broadcast carries the status name so receivers can tell them apart.
			if (playlist == null) {
				broadcastPlaylistNotLoaded(filename);
			} else {
				broadcastPlaylistLoaded(playlist, filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever playlist LOAD or setCurrentPlaylist stored last.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured here so the error broadcasts below can name the playlist.
			final String playlistId = playlist.id;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs the flag and a non-empty filename; a null filename passes this test,
			// but savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			//Get playlist
			final Playlist expandedPlaylist;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if(playlist != null) {
				Resources res = getResources();
				if(res != null) {
					// Kept in a field so onStartCommand and onDestroy can cancel it while expand
					// runs.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if(playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						//Copy the playlist metadata
						playlistExpander.author = playlist.author;
						playlistExpander.description = playlist.description;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.link = playlist.link;
						playlistExpander.activityClassName = playlist.activityClassName;

						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}

			// A cancel during expand is only seen here, after build; the built playlist is then
			// dropped and never becomes current.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the playlist as it was before expansion, since
				// currentPlaylist is replaced only afterwards.
				AudioService.onPlaylistExpanded(playlist);

				if (expandedPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replacing the current playlist here means a later SAVE writes the expanded
					// version.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}

				// Runs after the expanded broadcast, so status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			final Playlist playlist = currentPlaylist;

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			//Save playlist
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with earlier work.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// A loader doing a save is left alone so the file write can finish.
			if (status != PlaylistStatus.SAVING && playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent; a cancel intent then reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished work, but never interrupt a save
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() ||
						playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status, as long as it is running or pending.
		if (playlistExpander != null &&
				(playlistExpander.isRunning() ||
						playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF_STATUS, status);
	}

	/**
	 * Replaced by each load and save; volatile because the main thread may cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist so the loader can write it out.
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status name tells receivers which kind of error or cancel happened; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Opens the file first to get its timestamp and reads the full contents only if it is fresh
	 * enough.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			final long currentMillisecs = System.currentTimeMillis();
			playlistLoader.open(this, filename);

			// Returns without changing status, so LOADING remains unless the caller then records a
			// cancel.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return null;
			}

			// Example: if maxAge is 86400000 and age is 90000000, the file is STALE. A timestamp
			// 1000 ms in the future gives an age of -1000, which is also STALE. With maxAge 0, the
			// file is always read.
			long playlistAgeMillisecs = currentMillisecs - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else { // Playlist has been loaded
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * These helpers read the stored preference, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String preferenceName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(preferenceName, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null && prefs.contains(STATUS_PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Exposes the shared prefix, which also serves as the base of the status preferences file
	 * name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
