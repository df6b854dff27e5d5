/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file through
 * Playlist.PlaylistLoader and reject it when it is older than a maximum age. Expand intents build
 * a new playlist from the shared current playlist plus four string-array resources, and save
 * intents write the current playlist back to a file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static helpers. Results go out as local broadcasts, while a cancel intent is handled on the main
 * thread in onStartCommand so it reaches in-flight work.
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

/**
 * Asynchronously loads, processes, and saves playlists.
 */
public class Audio76538_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with this prefix, so a receiver can match on
     * it. The extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.CANCEL";

    /**
     * Sent only through LocalBroadcastManager, so only receivers in this process see them.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.ERROR";

    /**
     * Keys shared by incoming request intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file holding the last status, so the static helpers can read it through any
     * ContextWrapper without a service instance.
     */
    private static final String PREFS_NAME = "com.mivorio.dev442089.app499692.Audio76538.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a cancel intent. Nothing shown clears it, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * The last status set, also copied into PLAYLIST_NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives service instances. Successful loads and expansions replace it, expand
     * and save read it, and callers reach it through the accessors at the bottom.
     */
    private static Playlist currentPlaylist;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio76538_PlaylistManager() {
        super("Audio76538_PlaylistManager");
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed file. For the last two,
     * status is left at whatever the caller set. The age is start minus loader.timestamp. With
     * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before start, 90,000,000 > 86,400,000
     * gives STALE and the file is never read. A timestamp in the future, which gives a negative
     * age, also counts as stale. A maxAgeMillis of 0 or less skips the check entirely.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before open, so a cancel arriving on the main thread can mark this
        // loader while it is still opening.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadTime = start - loader.timestamp;
                    if ((maxAgeMillis > 0) && ((loadTime < 0) || (loadTime > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must precede the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with the
     * filename in the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the loader is replaced because onStartCommand and onDestroy
            // skip cancelling the loader while status is SAVING, so a write in progress is not
            // flagged.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled, but a save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // createLoadIntent sends 0, which disables the age check; the one-day default
                // applies only when the extra is absent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );

                // Persisted first so isLoading reports true to pollers for the whole load.
                setStatus(PlaylistStatus.LOADING);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even if the file was read: the result is dropped and
                    // currentPlaylist keeps its old value. An expander cancelled earlier in this
                    // instance also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart, or see LOADING when the loader failed without an exception.
                        final Intent msg = new Intent();
                        msg.setAction(PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(msg);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast playlist has been loaded along with some details.
                            final Intent msg = new Intent();
                            msg.setAction(PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only the id is broadcast; receivers fetch the playlist itself
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(msg);
                        }
                    }
                }

                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copied to a local so a concurrent setCurrentPlaylist cannot change the base
                // playlist midway.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = unexpanded.id;

                // All four ids are required. A missing extra yields 0, which is no valid resource,
                // and getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving here. A null filename passes this test,
                // since the string is not equal to null, and savePlaylist then reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (unexpanded != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a cancel intent or onDestroy can reach the
                        // running expansion.
                        expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                        if (expander != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(
                                    descriptionsResId
                            );
                            final String[] trackTypesArray = resources.getStringArray(
                                    trackTypesResId
                            );

                            // The expander starts from the unexpanded playlist's details; expand()
                            // adds the entries of the resource arrays.
                            expander.author = unexpanded.author;
                            expander.description = unexpanded.description;
                            expander.imageUrl = unexpanded.imageUrl;
                            expander.link = unexpanded.link;
                            expander.activityClassName = unexpanded.activityClassName;

                            final Playlist expandedPlaylist = expander.expand(
                                    filesArray, titlesArray, descriptionsArray, trackTypesArray
                            ).build();
                            playlist = expandedPlaylist;
                        }
                    }
                }

                // Checked after expand returns, so a cancellation discards the built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService.
                    AudioService.onPlaylistExpanded(unexpanded);

                    if (playlist != null) {
                        // Broadcast playlist has been expanded along with some details.
                        final Intent msg = new Intent();
                        msg.setAction(PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before any save, so later SAVE intents also write the expanded
                        // playlist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(msg);
                    }

                    // Save the playlist if instructed to do so.
                    if (saveAfterExpanding) {
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // with a second broadcast following PLAYLIST_EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for anything still
                // pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes both the field and the preference, so in-process checks and static pollers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences shared = getSharedPreferences();
        if (shared != null) {
            SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously before returning, which is acceptable because status
                // changes happen on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        final Intent msg = new Intent();
        msg.setAction(PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(msg);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent msg = new Intent();
        msg.setAction(ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set status before calling this, so the broadcast carries the specific failure.
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(msg);
    }

    /**
     * Max age 0 disables the staleness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context caller, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD, null, caller,
                Audio76538_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come from name(), so valueOf
     * maps them back to the same constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences shared = getSharedPreferences(caller);
        if (shared != null) {
            if (shared.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(shared.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Same file name and mode as the service's own preferences, so callers read what the service
     * wrote.
     */
    private static SharedPreferences getSharedPreferences(ContextWrapper caller) {
        return caller.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = loadStatus(caller);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = loadStatus(caller);
        // EXPANDING also counts as loading here.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = loadStatus(caller);
        // EXPANDING also counts as saving, since an expansion may end with a save.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller choose the playlist that the next EXPAND or SAVE intent will process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio76538_PlaylistManager.currentPlaylist = playlist;
    }
}
