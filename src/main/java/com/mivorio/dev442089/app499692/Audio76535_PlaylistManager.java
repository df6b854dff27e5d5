/*
 * Runs playlist work on a background IntentService: it loads a stored playlist, expands the
 * current one from string-array resources, and saves it to a file, reporting each outcome through
 * local broadcasts. Each queued Intent's action picks a branch in onHandleIntent. The resulting
 * playlist is kept in a static field, so it outlives the service instance and is shared with the
 * static accessors and the EXPAND and SAVE branches. Every status change goes both to a volatile
 * field and to private SharedPreferences, so the static query helpers can read progress from any
 * context. CANCEL is handled in onStartCommand on the main thread, before queueing, so it can flag
 * the loader or expander while another request is still being handled.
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

public class Audio76535_PlaylistManager extends IntentService{

    /**
     * ACTION_PREFIX is a compile-time constant, so getPrefix already returns it while the static
     * fields below are being initialised.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.";

    public static String getPrefix() {
        return ACTION_PREFIX;
    }
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev442089.app499692.PlaylistManager.extra.";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used both in request intents and in outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 turns the age check off; if the extra is absent, LOAD uses a default of
     * 86400000 ms, which is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * This preferences file holds only the last status name, under PREFS_KEY_STATUS.
     */
    private static final String PREFS_PLAYLIST_MANAGER_PRIVATE = "com.mivorio.dev442089.app499692.Audio76535.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so the playlist survives after the service stops itself when its queue is empty.
     * Successful LOAD and EXPAND set it, as does setCurrentPlaylist; EXPAND and SAVE read it.
     */
    private static Playlist s_playlist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean m_cancelled ;

    /**
     * Replaced by every load and every save, so cancelling only reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader m_loader;

    private volatile Playlist.PlaylistExpander m_expander;

    private LocalBroadcastManager m_localBroadcastManager;

    /**
     * In-memory copy of the status that setStatus also persists, so onStartCommand and onDestroy
     * can check it without reading preferences.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

    /**
     * The max age is set to 0 here, so a stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String path) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio76535_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return intent;
    }

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public Audio76535_PlaylistManager() {
        super("Audio76535_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken in onCreate because the service Context is not usable in the constructor, and
        // every broadcast method below depends on it.
        m_localBroadcastManager = LocalBroadcastManager.getInstance(this) ;
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled during SAVING, so a save in progress is left to finish; the
        // expander is cancelled in every status.
        if (m_status != PlaylistStatus.SAVING) {
            if (m_loader != null) {
                if (m_loader.isRunning() || m_loader.isPending()) {
                    m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (m_expander != null) {
            if (m_expander.isRunning() || m_expander.isPending()) {
                m_expander.cancel();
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
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty name fails at once; with null, the error broadcast carries no
                // filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Because && binds tighter than ||, this means m_cancelled, or a cancelled
                    // loader, or a cancelled expander. An expander left over from an earlier
                    // EXPAND in this instance also counts.
                    if ((m_cancelled) || ((m_loader != null)) && (m_loader.isCancelled()) || ((m_expander != null)) && (m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            s_playlist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without cancellation leaves the reason in m_status, for
                        // example STALE or NOT_FOUND, and that reason is sent as EXTRA_STATUS.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        m_localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through the expansion.
                final Playlist src = s_playlist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = src.id;
                    // All four resource IDs must be supplied: 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so the save still runs and
                    // ends in ERROR_SAVING. A missing flag means no save.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final Playlist playlist;
                    // A cancel that came before this request stops it before any resources are
                    // read.
                    if (m_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, src.id);
                        playlist = null;
                        return;
                    } else if (src != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander copies the source's metadata, then expand combines the
                            // four arrays into tracks.
                            m_expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (m_expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                m_expander.author = src.author;
                                m_expander.description = src.description;
                                m_expander.imageUrl = src.imageUrl;
                                m_expander.link = src.link;
                                m_expander.activityClassName = src.activityClassName;
                                playlist = m_expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so a playlist built by a
                    // cancelled expander is thrown away.
                    if ((m_expander != null) && (m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed src, the playlist as it was before expansion, not
                        // the expanded one.
                        AudioService.onPlaylistExpanded(src);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before broadcasting, so receivers
                            // see the expanded version.
                            s_playlist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so a failed save adds an
                        // ERROR broadcast after it.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever s_playlist holds now; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = s_playlist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns the playlist only when it was read as FRESH. In every other case it returns null and
     * leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // The clock is read before opening the file, so the age is measured from the start
                // of the request.
                final long currentTime = System.currentTimeMillis();
                m_loader.open(this, filename);
                // A cancelled or failed open sets no new status here, so the status stays LOADING
                // and null is returned.
                if (m_loader.isCancelled() || m_loader.isFailed()) {
                } else {
                    final long loaderTime = m_loader.timestamp;
                    // Example with maxAge 86400000: a timestamp 2 hours old gives a delta of
                    // 7200000, which is FRESH; one 25 hours old gives 90000000, which is STALE; a
                    // future timestamp gives a negative delta, which is STALE.
                    final long deltaMillisecs = currentTime - loaderTime;

                    // a stored playlist older than the allowed age (or dated in the future) is not used
                    if ((maxAgeMillisecs > 0) && ((deltaMillisecs < 0) || (deltaMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = m_loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return playlist;
    }

    /**
     * Each call ends in exactly one broadcast: PLAYLIST_SAVED on success, or an error broadcast
     * with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist, or a null or empty filename, skips straight to the failure path.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces m_loader; a cancel arriving during the save sees SAVING and leaves the
            // saving loader to finish.
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader != null) {
                try {
                    m_loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Reached only when save returned without throwing; an IOException leaves
                    // saved false.
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * EXTRA_STATUS comes from m_status, so callers set the failure status before calling this.
     * Each of the other two extras is added only when it is not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        m_localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change does a synchronous preferences write on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String keyName, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER_PRIVATE, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes before returning, so a later getStatus from another component
                // reads this value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                // Same rule as onDestroy: a loader that is saving is not cancelled.
                if ((m_status != PlaylistStatus.SAVING) && (m_loader != null)) {
                    m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (m_expander != null) {
                    m_expander.cancel();
                }
                // Stops the service. The request currently running sees the cancel only through
                // the flags set above.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so they answer even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER_PRIVATE, Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(PREFS_KEY_STATUS))) {
            final String statusName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Shares s_playlist with the service, so it returns whatever the last successful LOAD or
     * EXPAND stored.
     */
    static Playlist getCurrentPlaylist() {
        return s_playlist;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        s_playlist = playlist;
    }
}
