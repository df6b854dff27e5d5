/*
 * Runs queued playlist jobs on a worker thread: loading a playlist file, expanding the currently
 * held playlist from string-array resources, and saving it. onHandleIntent dispatches on the
 * intent action, and each branch records progress through setStatus. setStatus keeps the status in
 * a field and in shared preferences, so static helpers such as readStatus and isLoading can query
 * it from other components. Results go out as local broadcasts, and a loaded or expanded playlist
 * is also kept in the static loadedPlaylist, which later expand and save jobs read. A cancel
 * intent is caught in onStartCommand on the main thread and sets flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442089.app499692.Playlist.PlaylistExpander;
import com.mivorio.dev442089.app499692.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76542_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default age limit of 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final int MAX_AGE_ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String PREFS_NAME = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app499692.Audio76542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the status enum's name in the PREFS_NAME preferences.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes these in onHandleIntent while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives a single intent and service instance in the process; expand
	 * and save jobs operate on whatever is stored here.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio76542_PlaylistManager() {
		super("Audio76542_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio76542_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist (maxAgeMillis <= 0), so intents from this
		// factory load the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the read playlist, or null when the loader is cancelled or failed, the file is stale
	 * or missing, or an IOException occurs; the status tells these cases apart, except that a
	 * cancelled or failed loader leaves the caller's LOADING in place. Example: with the one-day
	 * limit, a file stamped two days ago gives age 172,800,000 > 86,400,000 and becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			long thisMoment = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = thisMoment - loader.timestamp;
				// a timestamp in the future counts as stale
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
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
	 * Gives UNKNOWN when the key is absent; stored values always come from putStatus via name(),
	 * so valueOf gets a valid constant name back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Adds a trailing dot to the name; the preferences themselves are opened with the bare
	 * PREFS_NAME.
	 */
	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio76542_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Only a non-null playlist with a non-empty filename is written; success broadcasts and
	 * returns early, while bad input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast. SAVING status makes onDestroy and a cancel leave this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, the preference feeds the static queries;
	 * commit writes synchronously, so a receiver calling readStatus after a broadcast sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so a receiver can tell which phase failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, but an active expander always is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);

				// Checked after loading, so a cancel that arrives mid-load reports
				// CANCELLED_LOADING even if a playlist was read. A null result otherwise goes out
				// as not-loaded, with STALE, NOT_FOUND, ERROR_LOADING or LOADING as its status.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					broadcastLoadedPlaylist(loaded, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist from an earlier load or expand; with none
				// held it fails at once.
				Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expanded = null;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				// A cancel received before this point skips expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id, title and other metadata from the held
						// playlist, then builds a new playlist from four parallel resource arrays.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] filenames = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expander.activityClassName = playlist.activityClassName;
							expanded = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion wins over a result. On success AudioService gets the
				// pre-expansion playlist, and broadcastExpandedPlaylist then replaces
				// loadedPlaylist with the expanded one; saving comes after that broadcast, so
				// listeners hear of the expansion before the save.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpandedPlaylist(expanded);
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static playlist; with none held, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a job is running rather than waiting behind it. The cancelled flag is never reset, so it
		// stays set for the rest of this instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoadedPlaylist(Playlist loaded, String filename) {
		if (loaded != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending, so a receiver calling getLoadedPlaylist gets this playlist.
			loadedPlaylist = loaded;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpandedPlaylist(Playlist expanded) {
		if (expanded != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the held playlist before the broadcast, so later expand or save jobs use
			// the expanded version.
			loadedPlaylist = expanded;
			intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
