/*
 * Runs playlist loading, expansion and saving one intent at a time on an IntentService worker
 * thread, picking the job from a LOAD, EXPAND, SAVE or CANCEL action built on a shared prefix.
 * Each step records its progress through setStatus, which updates a volatile field and writes the
 * status to private SharedPreferences, so the static query helpers can read it from any context.
 * Results go out as local broadcasts carrying filename, playlist ID or status extras. A loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so one of those needs
 * LOAD or setCurrentPlaylist first. CANCEL is handled in onStartCommand on the main thread by
 * setting flags that the worker checks after loading or expanding.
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

public class Audio76536_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result broadcast goes through it, so results reach only receivers
	 * inside this app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * sendErrorBroadcast and the PLAYLIST_NOT_LOADED broadcast copy this value into their STATUS
	 * extra, so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander are kept in fields so that CANCEL and onDestroy, running on the main
	 * thread, can stop the job that the worker is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives the service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio76536_PlaylistManager() {
		super("Audio76536_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra gets
	 * 86400000 ms in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, Audio76536_PlaylistManager.class);
		i.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and is young enough. If
	 * the loader ends cancelled or failed after open, no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			Exception ex = null;

			try {
				// Initialize
				long ts1 = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long age = ts1 - playlistLoader.timestamp;

					// Example: ts1 10000 and timestamp 4000 give age 6000; with a max of 5000 this
					// is STALE and null is returned. A negative age, meaning a timestamp later
					// than ts1, also counts as stale when a max is set.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ex = ioex;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			if (ex != null) {
				ex.printStackTrace();
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the try and goes straight to ERROR_SAVING
	 * with an error broadcast; a successful save returns early, so the tail runs only for bad
	 * input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; while status is SAVING, the cancel paths leave this
			// loader's state alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				
				return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev442089.app499692.Audio76536.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev442089.app499692.Audio76536.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev442089.app499692.Audio76536.PlaylistManager.";
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				// Force loading to stop
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Cancel expanding
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is missing; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation wins even when a playlist was read; any of the three sources
					// counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						// Send PLAYLIST_LOADED broadcast
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", filename);
							resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					}
					else {
						// Send PLAYLIST_NOT_LOADED broadcast
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the loader failed.
						resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					// Extract extras from intent
					String playlistID = currentPlaylist.id;
					// Missing resource extras default to 0, which is not a valid resource ID, so
					// getStringArray throws Resources.NotFoundException for them.
					int filesResID = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here; a missing one reaches savePlaylist,
					// which reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else if (currentPlaylist != null) {
						final Resources r = getResources();

						if (r != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

							if (playlistExpander != null) {
								final String[] fileNames = r.getStringArray(filesResID);
								final String[] titles = r.getStringArray(titlesResID);
								final String[] descriptions = r.getStringArray(descriptionsResID);
								final String[] trackTypes = r.getStringArray(trackTypesResID);
								// The expander is built from only ID and title, so the other
								// metadata is copied from the current playlist before expanding.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								expander.activityClassName = currentPlaylist.activityClassName;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, since CANCEL can arrive while it runs.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistID);
					}
					else {
						if (expandedPlaylist != null) {
							playlist = expandedPlaylist;
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion; the
							// static current playlist is swapped for the expanded one just below.
							AudioService.onPlaylistExpanded(currentPlaylist);

							// Send PLAYLIST_EXPANDED broadcast
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(resultIntent);
							}
	
							// Runs after the EXPANDED broadcast, so status moves on from EXPANDED
							// to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendErrorBroadcast(null, playlistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist currentPlaylist = getCurrentPlaylist();
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel loading or expanding
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;

				// Force loading to stop
				if (status != PlaylistStatus.SAVING && playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Cancel expanding
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Leads to onDestroy, which repeats the cancel checks for any loader or expander
				// still running or pending.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	

	/**
	 * Reads the persisted status rather than the field, so it needs no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Shared by all service instances and by outside callers; no locking guards it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio76536_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Send broadcast indicating the playlist has been saved.
	 * @param filename Filename for saved playlist.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Send broadcast indicating an error occurred saving or loading a playlist, expanding
	 * a playlist, or cancelling playlist loading or expanding.
	 * @param filename Filename for playlist, if applicable.
	 * @param playlistID ID for playlist, if applicable.
	 */
	private void sendErrorBroadcast(String filename, String playlistID) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			resultIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}
}
