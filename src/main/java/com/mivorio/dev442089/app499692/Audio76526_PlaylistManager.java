/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field shared with callers. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll progress through the static status helpers. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras. LOAD reads a saved playlist through a PlaylistLoader,
 * EXPAND builds a larger playlist from string-array resources plus the current playlist's
 * metadata, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand, which
 * flags the running loader and expander from the main thread.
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

public class Audio76526_PlaylistManager extends IntentService
{
  /**
   * Shared across service instances and set by LOAD, EXPAND or setCurrentPlaylist; it is the input
   * that EXPAND and SAVE work on.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing resets it, so it stays set for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the job now running so that onStartCommand and onDestroy can reach it from the main
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last persisted status, read for broadcast extras and to avoid cancelling
   * a save.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio76526_PlaylistManager()
  {
    super("Audio76526_PlaylistManager");
  }

  /**
   * Sets a maximum age of zero so the saved copy is used however old it is; a LOAD intent without
   * this extra gets one day instead in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.LOAD", null, context, Audio76526_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, too old, or the loader ends cancelled or
   * failed; in those last two cases no status is set here, so it stays LOADING from the caller.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field before opening so a cancel arriving meanwhile can mark it.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        // Taken before opening, so age is measured from the start of the load: with the default
        // 86400000 ms, a timestamp 1000 ms old is accepted, while a future timestamp gives a
        // negative age and is STALE.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive maximum age accepts a saved playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before this method returns, so it hears of the load before the
            // cancellation check in onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This catch must precede the IOException one, since FileNotFoundException is its
        // subclass; the NOT_FOUND status then travels in the PLAYLIST_NOT_LOADED broadcast.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the same preference file and key that putStatusPreference writes, giving UNKNOWN when
   * nothing was stored; valueOf throws if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  private void sendSavedBroadcast(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Updates the field and the preference together so in-service checks and polling callers agree;
   * the broadcast senders read the field, so callers set status first.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatusPreference("STATUS", playlistStatus);
  }

  /**
   * Null filename or id is simply left out of the intent.
   */
  private void sendErrorBroadcast(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Null playlist, null or empty filename, or an IOException all fall through to ERROR_SAVING;
   * only success returns early, so the error broadcast follows only failure.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // While status is SAVING, onDestroy and onStartCommand leave this loader's state untouched.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(fileName);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(fileName, null);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously; callers run on the worker thread.
   */
  private void putStatusPreference(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading too.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Also reports true while EXPANDING.
   */
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Obtained here, before any intent is handled, so every send in onHandleIntent has it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending load is stopped by setting its state directly; a save in progress is
    // skipped, while the expander is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING)
      if ((this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME");
        // One day if the extra is absent: 24 × 60 × 60 × 1000 = 86400000 ms.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(fileName, null);
          return;
        }
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // Checked after loadPlaylist returns, so a playlist read before a cancel is dropped and
        // never becomes current.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(fileName, null);
          return;
        }
        if (loadedPlaylist != null)
        {
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before the broadcast so receivers can fetch it through getCurrentPlaylist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // Reached for NOT_FOUND, STALE, ERROR_LOADING, or a loader that ended failed with status
        // still LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static so a later setCurrentPlaylist cannot swap the source
        // mid-expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // The constructor takes only id and title, so the remaining metadata is copied
                // from the source.
                playlistExpander.description = sourcePlaylist.description;
                playlistExpander.author = sourcePlaylist.author;
                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                playlistExpander.link = sourcePlaylist.link;
                playlistExpander.activityClassName = sourcePlaylist.activityClassName;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
                expandedPlaylist = null;
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;
          // Checked after the build, so a cancel during expansion discards the result without
          // making it current.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Saves the playlist just made current, so status moves EXPANDED, SAVING, then SAVED
              // or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
          return;
        }
        // No current playlist to expand, so the error carries neither filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        sendErrorBroadcast(null, null);
        return;
      }
      if ("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING otherwise.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancel requests are handled in onStartCommand
      if ("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches the job in progress
    // instead of waiting behind it; the CANCEL intent is still queued by super and later matches
    // the empty branch in onHandleIntent.
    if ((intent != null) && ("com.mivorio.dev442089.app499692.Audio76526.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // IntentService quits its worker looper when destroyed, so requests still queued are not
      // handled.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
