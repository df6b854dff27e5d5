/*
 * Runs playlist file loads, saves and resource-based expansion on the IntentService worker thread,
 * one queued intent at a time, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so static
 * helpers such as isLoadingOrExpanding can query progress from any ContextWrapper without a
 * service instance. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and EXPAND and SAVE read it. CANCEL is handled early in onStartCommand on the
 * calling thread, flagging the running loader or expander, while the queued CANCEL intent itself
 * does nothing in onHandleIntent.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService subclass for loading Playlists from (and saving to) the file system. It also expands
 * the current Playlist from the string-array resources named in the EXPAND intent.
 * 
 * Intents are placed on the intent queue using startService() so
 * the Intent serialization and queuing onto the IntentService is automatic. For more info see:
 * http://developer.android.com/guide/topics/fundamentals/services.html#CreatingAService.
 * 
 * Local broadcasts are used for notifying listeners of the status changes that happen here.
 */

public class Audio76541_PlaylistManager extends IntentService {
	/**
	 * Static so callers can read it through getCurrentPlaylist without a service instance; it is
	 * replaced just before the loaded or expanded broadcast goes out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever loader is active, for reading or for saving; cancel checks status so that a
	 * loader used for saving is left alone.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Once set by a CANCEL intent it stays true for the life of this service instance.
	 */
	private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

	public Audio76541_PlaylistManager() {
		super("Audio76541_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio76541_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/*
	 * Run on the IntentService worker thread. Reads the playlist file; a file older than maxAge
	 * (when maxAge is positive) is marked STALE and not read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null unless the file is read, so cancelled, failed, stale and missing files all
		// make the caller broadcast not-loaded or error.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the age is measured against the moment the load started.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Cancelled or failed: nothing to read.
				} else {
					long age = now - loader.timestamp;
					// With the onHandleIntent default of one day (86400000 ms), a file written two
					// days ago has age 172800000 and is STALE; a timestamp in the future gives a
					// negative age, which is also STALE whenever maxAge is positive.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.read(this);
						setStatus(FRESH);
						// Called before onHandleIntent checks for cancellation, so AudioService
						// hears of the playlist even if the load is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is older than maxAge.
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it reflects the last step of any
	 * instance; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The stored string is an enum name written by saveStatusPref, so valueOf maps it
			// back.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process; every broadcast helper needs this set
        // first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	/**
	 * Run on the IntentService worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day are rejected; createLoadIntent passes 0
			// to accept any age.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once, and the error broadcast carries no
			// filename extra when it was null.
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				BROADCAST_ERROR(filename,null);
				return;
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Check if the load was cancelled so we don't broadcast the
				// completion notice unnecessarily.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					// Cancellation wins over the result: even a playlist that was read is reported
					// as CANCELLED_LOADING and not broadcast as loaded.
					setStatus(CANCELLED_LOADING);
					BROADCAST_ERROR(filename,null);
					return;
				} else if (playlist != null) {
                    broadcastLoadedPlaylist(filename, playlist);
				} else {
					broadcastNoPlaylistLoaded(filename);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion needs a playlist already loaded or set; without one it fails with
			// ERROR_EXPANDING and an error broadcast that has no filename or id.
			Playlist source = currentPlaylist;
			if (source != null) {
				String playlistId = source.id;
				// Each of the four extras must name a string-array resource; a missing extra
				// leaves the id at 0.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test, so saveIt can be true and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveIt = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					BROADCAST_ERROR((String)null,source.id);
					return;
				} else if (source != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before the arrays are read so a CANCEL arriving
						// during expansion can reach it.
						builder = new Playlist.PlaylistExpander(source.id, source.title);
						if (builder != null) {
							final String[] files = res.getStringArray(filesId);
							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] types = res.getStringArray(typesId);
							// The new playlist keeps the source's id and title and copies its
							// description, author, image, link and activity class.
							Playlist.PlaylistExpander expander = builder;
							expander.description = source.description;
							expander.author = source.author;
							expander.imageUrl = source.imageUrl;
							expander.link = source.link;
							expander.activityClassName = source.activityClassName;
							// Parse the arrays and create the playlist
							playlist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// A cancelled expander is checked before the result, so a partly built playlist is
				// never broadcast.
				if (builder != null && builder.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					BROADCAST_ERROR((String)null,playlistId);
				} else if (playlist != null) {
					setStatus(EXPANDED);
					// AudioService gets the source playlist, before broadcastExpandedPlaylist
					// replaces currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(source);
					if (playlist != null) {
                        broadcastExpandedPlaylist(playlist);
					}
					if (saveIt) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					BROADCAST_ERROR((String)null,playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				BROADCAST_ERROR((String)null,(String)null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist or filename ends in
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * The status extra tells receivers why nothing loaded, for example STALE or NOT_FOUND.
	 */
	private void broadcastNoPlaylistLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

	/**
	 * Shares its name with the BROADCAST_ERROR action constant; Java keeps methods and fields
	 * apart. Filename and playlist id extras are added only when non-null.
	 */
	private void BROADCAST_ERROR(String filename, String playlistId) {
		Intent intent = new Intent();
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

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver that calls getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Same ordering as the loaded broadcast: the shared playlist changes before listeners are
		// told.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Writes the field and the preference together so in-process checks and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Reusing the loader field lets onDestroy and cancel see a save in progress, and their
			// status != SAVING checks leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(SAVED);
                broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for invalid input and after an IOException alike, since the success path returns
		// early.
		setStatus(ERROR_SAVING);
		BROADCAST_ERROR(filename,(String)null);
	}

	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step
				// broadcasts.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == EXPANDING;
	}

	/**
	 * These checks read persisted status, so they report the last recorded step even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the caller's thread before the intent is queued, so it can flag work already
			// running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// A save in progress is not cancelled, so a file being written is finished.
				if (status != SAVING && loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stops a loader that is still working (unless a save is in progress) and an expander that is still working.
	 */
	@Override
	public void onDestroy() {
		// Same rule as cancel: a saving loader is allowed to finish.
		if (status != SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Short aliases for the enum values, used by the status checks and setStatus calls above.
	 */
	final static PlaylistStatus NOT_FOUND = PlaylistStatus.NOT_FOUND;
	final static PlaylistStatus STALE = PlaylistStatus.STALE;
	final static PlaylistStatus SAVED = PlaylistStatus.SAVED;
	final static PlaylistStatus CANCELLED_LOADING = PlaylistStatus.CANCELLED_LOADING;

	final static PlaylistStatus LOADING = PlaylistStatus.LOADING;
	final static PlaylistStatus FRESH = PlaylistStatus.FRESH;
	final static PlaylistStatus ERROR_LOADING = PlaylistStatus.ERROR_LOADING;

	final static PlaylistStatus SAVING = PlaylistStatus.SAVING;
	final static PlaylistStatus ERROR_SAVING = PlaylistStatus.ERROR_SAVING;

	final static PlaylistStatus EXPANDING = PlaylistStatus.EXPANDING;
	final static PlaylistStatus ERROR_EXPANDING = PlaylistStatus.ERROR_EXPANDING;
	final static PlaylistStatus CANCELLED_EXPANDING = PlaylistStatus.CANCELLED_EXPANDING;
	final static PlaylistStatus EXPANDED = PlaylistStatus.EXPANDED;

	/* Intent actions */
	static final String ACTION_PREFIX = "com.mivorio.dev442089.app499692.Audio76541.PlaylistManager.";
	/**
	 * Actions are built on ACTION_PREFIX, which getActionPrefix exposes to callers.
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/* Intent broadcasts */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast actions share ACTION_PREFIX; receivers of the error broadcast read EXTRA_STATUS
	 * for the cause.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/* Extras used with intents */
	private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app499692.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, separate from the action names.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key under which setStatus stores the enum name in the PREFS_NAME preferences file.
	 */
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev442089.app499692.Audio76541.PlaylistManager";
}
