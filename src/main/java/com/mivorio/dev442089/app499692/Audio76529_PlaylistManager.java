/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. onHandleIntent sends LOAD, EXPAND
 * and SAVE to their handlers. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so other components can query it through the static readStatus
 * helpers. The playlist lives in a static field shared across service instances, and EXPAND and
 * SAVE act on whatever that field holds, so a LOAD or setCurrentPlaylist must come first. CANCEL
 * is handled in onStartCommand on the main thread, and the worker handlers check for it after
 * their work returns.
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

import com.mivorio.dev442089.app499692.Playlist.PlaylistExpander;
import com.mivorio.dev442089.app499692.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio76529_PlaylistManager extends IntentService {

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, so it is volatile.
	 * Nothing in this class clears it again for the life of the instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. A successful LOAD sets it, a successful EXPAND
	 * replaces it, and SAVE writes whatever it holds.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	public Audio76529_PlaylistManager() {
		super("Audio76529_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running, so a save in progress is not
		// interrupted. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent because the worker processes intents one
			// at a time, so a queued CANCEL would only be seen after the current work had
			// finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
            }
		}
		// The CANCEL intent is still passed on and queued here, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // With no extra the max age is one day, while createLoadIntent passes 0, which
	            // turns the age check off.
	            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
	            setStatus(PlaylistStatus.LOADING);
	            handleActionLoad(filename, maxAge);
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Saving is requested only when the filename is not the empty string. A null
	            // filename passes this test, but savePlaylist then reports ERROR_SAVING.
	            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            handleActionExpand(filesResId, titlesResId, descriptionResId, trackTypeResId, filename, saveAfterExpanding);
	        } else if (ACTION_SAVE.equals(action)) {
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            setStatus(PlaylistStatus.SAVING);
	            // Saves the static currentPlaylist. If it is null, savePlaylist ends in
	            // ERROR_SAVING.
	            handleActionSave(currentPlaylist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		playlistLoader = new PlaylistLoader();

		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// The time is taken before open. A timestamp 1,000 ms before now with maxAge
				// 86,400,000 is fresh. A timestamp in the future gives a negative age, which
				// counts as stale unless maxAge is 0 or below.
				final long now = System.currentTimeMillis();
				playlistLoader.open(Audio76529_PlaylistManager.this, filename);
				// If open leaves the loader cancelled or failed, the status is not changed and
				// null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.read(Audio76529_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before handleActionLoad sends
						// its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException so that a missing file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The status is persisted so that the static readers in other components see it. commit writes
	 * it synchronously before the next step runs.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as ERROR_SAVING so that every path which does not reach the early return falls
		// through to the error broadcast.
		PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. Because the status is already SAVING, a CANCEL arriving
			// now leaves this loader alone.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(Audio76529_PlaylistManager.this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(filename);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(status);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void handleActionLoad(final String filename, final long maxAge) {
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		final Playlist playlist = loadPlaylist(filename, maxAge);
		
		// Cancellation is checked after the load returns, so it wins even over a playlist that was
		// read successfully. The expander check also catches a cancel left over from an earlier
		// expand in this instance.
		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
		else if (playlist != null) {
			if (playlist != null) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only when the load succeeds.
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}
		else {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
			// LOADING when open was cancelled or failed.
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handleActionExpand(final int filesResId, final int titlesResId, final int descriptionResId, final int trackTypeResId, final String filename, final boolean saveAfterExpanding) {
		// A local copy, so a concurrent setCurrentPlaylist does not change which playlist gets
		// expanded.
		final Playlist loadedPlaylist = currentPlaylist;
		if (loadedPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		final String playlistId = loadedPlaylist.id;
		Playlist expandedPlaylist = null;

		// Checked early so that a cancel skips reading the resources entirely.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, loadedPlaylist.id);
			return;
		}
		else {
			// check data
			if (loadedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (playlistExpander != null) {
						// The resource ids default to 0 when their extras are missing.
						// getStringArray throws Resources.NotFoundException for an invalid id, and
						// nothing here catches it.
						final String[] filesArray = resources.getStringArray(filesResId);
						final String[] titlesArray = resources.getStringArray(titlesResId);
						final String[] descriptionsArray = resources.getStringArray(descriptionResId);
						final String[] trackTypeArray = resources.getStringArray(trackTypeResId);
						
						// copy playlist metadata to the expander
						playlistExpander.imageUrl = loadedPlaylist.imageUrl;
						playlistExpander.link = loadedPlaylist.link;
						playlistExpander.activityClassName = loadedPlaylist.activityClassName;
						playlistExpander.author = loadedPlaylist.author;
						playlistExpander.description = loadedPlaylist.description;
						expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypeArray).build();
					}
				}
			}                    
		}

		// Cancellation takes precedence over a successfully built playlist.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService receives the playlist as it was before expansion. currentPlaylist is
			// switched to the expanded one only afterwards.
			AudioService.onPlaylistExpanded(loadedPlaylist);
			if (expandedPlaylist != null) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(intent);
			}
			// Saving runs after the expanded broadcast, so receivers see EXPANDED before the
			// SAVING and SAVED statuses.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	private void handleActionSave(final Playlist playlist, final String filename) {
		savePlaylist(playlist, filename);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
    	final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id are added only when they are non-null. Receivers therefore
	 * cannot rely on either extra being present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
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
    	broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The shared prefix for the action and broadcast strings. The EXTRA keys use a separate
	 * literal prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev442089.app499692.Audio76529.PlaylistManager.";
	}

	final private static String ACTION_LOAD = getActionPrefix()+"action.LOAD";
	final private static String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
	final private static String ACTION_SAVE = getActionPrefix()+"action.SAVE";
	final private static String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";

	final public static String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	final public static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	final public static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	final public static String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	final public static String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS";

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio76529_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isLoading(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading, so callers treat either phase as busy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static private final String PREFS = "com.mivorio.dev442089.app499692.Audio76529.PlaylistManager";
	static private final String PREF_STATUS = "STATUS";

	/**
	 * One day, which is 86,400,000 ms.
	 */
	static private final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components install a playlist that later EXPAND and SAVE intents will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
