/*
 * An IntentService that loads a playlist from a file, expands the current playlist with track data
 * from string-array resources, and saves it, reporting each outcome as a local broadcast. LOAD,
 * EXPAND and SAVE intents run one at a time in onHandleIntent on the worker thread. CANCEL is
 * acted on at once in onStartCommand, which sets a flag, cancels any loader or expander and stops
 * the service. The loaded or expanded playlist lives in a static field that SAVE and EXPAND read
 * and other classes reach through the static getter and setter. Every step records a
 * PlaylistStatus in a field and in shared preferences, so the static helpers can query it from any
 * context.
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

public class Audio76537_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager.action.CANCEL";
	private static final String ACTION_PREFIX = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app499692.PlaylistManager.";

	/**
	 * All of these are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
	 * registered in this app get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	/**
	 * On LOAD, a value of zero or less turns the age check off; if the extra is absent it defaults
	 * to one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.mivorio.dev442089.app499692.Audio76537.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand reads it on the main thread while the worker thread writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save; the SAVING status check in cancel and onDestroy
	 * tells the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance; it is set after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only ever set to true, so once a cancel arrives, every later intent handled by this instance
	 * sees it.
	 */
	private volatile boolean cancelled;

	// Creates an Intent that loads the playlist from the given file.

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio76537_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so the file is used however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio76537_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio76537_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because queued intents wait behind the
			// running one and a cancel there would come too late to interrupt it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A loader used for saving is left alone so the file write can finish.
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				// A null or empty filename ends the load at once; broadcastError then omits the
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked after loading, so a playlist read before the cancel is
				// discarded and CANCELLED_LOADING is broadcast.
				if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE for an old file, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed without an
						// exception.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist.PlaylistExpander expander;
				// The static field is read once, so the whole expansion works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist1 = currentPlaylist;
				if (currentPlaylist1 != null) {
					final String playlistId = currentPlaylist1.id;
					Playlist expandedPlaylist = null;
					// Missing resource ids default to 0.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null one still reads the flag and, if
					// true, savePlaylist reports ERROR_SAVING.
					saveAfterExpanding = !("".equals(filename)) ? intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					// A cancel that arrived before expansion starts skips the work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist1.id);
						return;
					} else if (currentPlaylist1 != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field, not the local that shadows it, so
							// onStartCommand and onDestroy can cancel it.
							this.expander = new Playlist.PlaylistExpander(
									currentPlaylist1.id,
									currentPlaylist1.title);
							if (this.expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);
								expander = this.expander;
								// The expander starts from the current playlist's metadata.
								expander.author = currentPlaylist1.author;
								expander.description = currentPlaylist1.description;
								expander.imageUrl = currentPlaylist1.imageUrl;
								expander.link = currentPlaylist1.link;
								expander.activityClassName = currentPlaylist1.activityClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// If the expander was cancelled during expand, its result is dropped and
					// CANCELLED_EXPANDING is broadcast instead.
					if (this.expander == null || !this.expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist1);
							if (expandedPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast.
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							// The save runs in this same worker step, moving status through SAVING
							// to SAVED or ERROR_SAVING with its own broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand, so the error carries neither filename nor playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared now; if none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// When the service stops, a load or expansion still pending or running is cancelled, but a
		// save is allowed to finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when it is fresh enough; otherwise it returns null and leaves the
	 * reason in status. Example: with maxAge 86,400,000 and a timestamp two days old, the age is
	 * 172,800,000, which exceeds the maximum, so the result is STALE and null. A timestamp in the
	 * future gives a negative age and is also stale unless maxAge is zero or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		final Playlist playlist = null;

		// Load the track data into a PlaylistLoader and then build a
		// Playlist from it.

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long timeNow;
			try {
				// Read before open, so the age is measured from when loading began.
				timeNow = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMilliSecs = timeNow - loader.timestamp;
					if (maxAgeMilliSecs <= 0
							|| (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						final Playlist loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
					setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy and cancel see this save rather than an
			// earlier load, and leave it to finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or when the write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	// The status is stored in shared preferences.

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted with commit, which writes synchronously, so a getStatus call right afterwards
		// sees the new value.
		saveStatus(PREFS_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences sharedPrefs = Audio76537_PlaylistManager.this
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, giving UNKNOWN if none was ever written; valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null
				&& sharedPrefs.contains(PREFS_KEY_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell a cancellation from an error; filename and id are
		// added only when non-null.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
