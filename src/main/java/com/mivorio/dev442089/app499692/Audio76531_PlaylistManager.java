package com.mivorio.dev442089.app499692;

import static com.mivorio.dev442089.app499692.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev442089.app499692.Playlist.PlaylistExpander;
import com.mivorio.dev442089.app499692.Playlist.PlaylistLoader;
import com.mivorio.dev442089.app499692.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

// Name: PlaylistManager
// What: manages the loading, saving, and expanding of playlists
// as background tasks using the app's IntentService facility

public class Audio76531_PlaylistManager extends IntentService {
	/**
	 * Action strings share the prefix returned by getActionPrefix; changing one without the other
	 * breaks callers that build or match actions by prefix.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000 = 86400000), used when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
	private static final String EMPTY_STRING = "";

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private static Playlist currentPlaylist;
	
	// Name: PlaylistManager 
	// What: constructor

	public Audio76531_PlaylistManager() {
		super("Audio76531_PlaylistManager");
	}
	
	// Name: buildLoadIntent
	// What: builds the intent passed into PlaylistManager to load a playlist from a file

	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio76531_PlaylistManager.ACTION_LOAD, null, context,
				Audio76531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so intents built here load the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	// Name: loadPlaylist
	// What: loads the playlist from the named file if it is not older than
	// the max age (no limit if the max age is not positive)

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so time spent loading does not count toward
				// the playlist's age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, filename);

				// only read the playlist if loading was neither cancelled nor failed
				
				if (!loader.isCancelled() &&
					!loader.isFailed()) {
					long age;
					age = currentTimeMillis - loader.timestamp;
					// A non-positive max age accepts any age; otherwise a negative age (file
					// timestamp ahead of the clock) counts as stale. Example: max 86400000 and age
					// 90000000 gives STALE.
					if (maxAgeMilliseconds <= 0 ||
						(age >= 0L && age <= maxAgeMilliseconds)) {
						playlist = loader.read(this);
						setStatus(FRESH);
						// The audio service is told of the load here, before onHandleIntent
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND and STALE both leave the result null, so the caller reports them
				// through the not-loaded broadcast with this status.
				setStatus(NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Name: readStatus
	// What: reads the persisted status from SharedPreferences

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored name matches no PlaylistStatus constant, for example
			// after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Name: getActionPrefix
	// What: returns a short prefix for this class

	public static String getActionPrefix() {
		return "com.mivorio.dev442089.app499692.Audio76531.PlaylistManager.";
	}

	// Name: setCurrentPlaylist
	// What: remembers the current playlist in a static variable

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Name: savePlaylist
	// What: saves the given playlist to the named file

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as a save error and broadcast without touching any file.
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(SAVING);

			// save passed playlist
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	// Name: setStatus
	// What: updates the status var and persists it to SharedPreferences
	
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, and the preference feeds the static is*
		// checks, so both must be updated together.
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}
	
	// Name: broadcastPlaylistSaved
	// What: broadcasts that the save completed successfully

	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}
	
	// Name: writeStatusPref
	// What: persists the status var to a preference in SharedPreferences

	private void writeStatusPref(String prefId, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefId, status.name());
				// commit writes synchronously, so the status is on disk before the next broadcast
				// goes out.
				editor.commit();
			}
		}
	}

	// Name: broadcastError
	// What: broadcasts a specific error condition

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver learns the cause only from this status, so setStatus must run before every
		// broadcastError call.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	// Name: getCurrentPlaylist
	// What: returns the playlist that is currently loaded, or null if none is

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Name: isExpanding
	// What: returns whether a playlist is in the process of being expanded,
	// according to the persisted status.

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// Name: isLoadingOrExpanding
	// What: returns whether a playlist is in the process of being loaded
	// or expanded, according to the persisted status.

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	// Name: isSavingOrExpanding
	// What: returns whether a playlist is in the process of being saved
	// or expanded, according to the persisted status.

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	//                     Service Methods
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	// Name: onCreate
	// What: called when the service is first created
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Name: onDestroy
	// What: called when the service is being destroyed

	@Override
	public void onDestroy() {
		// do not cancel a save in progress
		if (status != PlaylistStatus.SAVING && loader != null) {
			// A loader is cancelled on destroy unless the status is SAVING, so a save in progress
			// can finish writing its file.
			if (loader.isRunning() || loader.isPending()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning()) {
				expander.cancel();
			}
			else if (expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Name: onHandleIntent
	// What: called to handle incoming request to load, expand or save playlist

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before validation so isLoadingOrExpanding reports true
				// while the request is handled.
				setStatus(LOADING);

				// load the playlist

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, but buildLoadIntent always supplies 0.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING instead of not-loaded.
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					// broadcast cancelled
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// broadcast failed to load				
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
				else {
					// broadcast done
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load; on failure or
						// cancel the previous one stays current.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(EXPANDING);

				// expand the current play list using values in associated
				// resources and save if requested

				Playlist newPlaylist = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Resources res = getResources();
					String filename = EMPTY_STRING;
					// A missing resource id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then rejects it as a
					// save error.
					boolean saveAfterExpanding = !EMPTY_STRING.equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null &&
						res != null) {
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expander.activityClassName = playlist.activityClassName;
							// The new playlist is built from the resource arrays, with author,
							// description, image and link copied from the current playlist.
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// if the expander was cancelled, notify listeners of cancel

					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(EXPANDED);
						
						// let the audio service know the playlist was expanded
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast to listeners that play list was expanded
						if (newPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						
						// save to file if requested

						if (saveAfterExpanding) {
							// The save runs only after EXPANDED has been broadcast, so the status
							// then moves on to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(SAVING);

				// save the current playlist to file
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// this one is actually handled in onStartCommand    			
			}
		}
	}
	
	// Name: onStartCommand
	// What: called when the service is started with a command
	// Notes: here to handle cancel command
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set here because onStartCommand runs on the main thread while
				// onHandleIntent may still be busy on the worker thread with an earlier request.
				cancelled = true;
				if (status != PlaylistStatus.SAVING && loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent still goes to super below, so it is also queued and reaches
				// onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
