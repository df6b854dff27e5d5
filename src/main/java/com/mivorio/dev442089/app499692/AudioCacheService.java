/*
 * Keeps an in-memory map of cached audio items for one selected cache file, and hands loading,
 * saving, downloading and cross-cache updates to separate services whose local broadcasts it turns
 * into its own AudioCache broadcasts. Callers pick a cache with setCurrent, which saves the
 * previous map into the static cacheMaps registry and then either adopts a registered map or
 * starts the loader. Work arrives as intents in onStartCommand or as direct calls on the bound
 * instance. The four receivers registered in onCreate match replies by filename or URI and clear
 * the savingFilename and loadingFilename guards. They also keep foregroundCount and
 * pendingDownloads in step, so the foreground notification stays up until the last queued download
 * ends. Unsaved changes are detected by comparing lastChangeTime, stamped on status changes and
 * loads, with lastSaveTime.
 */
package com.mivorio.dev442089.app499692;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev442089.app499692.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheDownloader {

   /**
    * Registry of maps keyed by cache filename, created lazily by registerCacheMap. Because the
    * field is static it outlives any one service instance, so a map registered here before
    * onDestroy can still be found by getCacheMap in a later instance.
    */
   private static Map<String, AudioCacheMap> cacheMaps = null;

   /**
    * Filename of the cache that currentMap belongs to; empty until setCurrent picks one. Download
    * requests are tagged with it, and the downloader receiver compares replies against it to
    * decide whether they belong to the current cache.
    */
   private String currentKey = "";
   /**
    * A load deferred until the running save finishes; the saver receiver starts it on any saver
    * reply, and startLoader clears it once that file's loader is launched.
    */
   private String pendingLoadFilename = "";
   /**
    * Start time of the most recent save that completed; isDirty compares lastChangeTime against
    * it.
    */
   private long lastSaveTime;
   /**
    * Clock time recorded when a saver is launched, copied into lastSaveTime only when that save
    * reports success.
    */
   private long saveStartTime;
   /**
    * Stamped by every map status change and by each accepted load, so isDirty turns true after
    * either.
    */
   private long lastChangeTime;
   /**
    * Cache file whose save is in flight, empty when none; startSaver refuses a second save of the
    * same name while it is set, and saver replies are only acted on when their filename matches
    * it.
    */
   private String savingFilename;
   /**
    * Cache file whose load is in flight, empty when none; it deduplicates startLoader and filters
    * cancel and error replies from the loader.
    */
   private String loadingFilename;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;
   /**
    * Set in onCreate before any receiver is registered; all traffic with the worker services and
    * with clients goes through this in-process broadcaster.
    */
   LocalBroadcastManager localBroadcastManager;
   /**
    * Optional outside listener that mapStatusListener calls after it has broadcast a status
    * change.
    */
   private StatusListener statusListener;
   /**
    * Built once by getNotificationBuilder and reused, so progress updates edit the same
    * notification instead of creating new ones.
    */
   private NotificationCompat.Builder notificationBuilder;
   private NotificationManager notificationManager;
   /**
    * Number of queued downloads holding the service in the foreground. startDownload raises it;
    * each finish, cancel or error reply for a pending download lowers it. When it falls to zero it
    * is clamped there, the map is saved if dirty, and the foreground notification is removed.
    */
   private int foregroundCount = 0;
   /**
    * URIs with an outstanding download; null rather than empty once the last one is removed, so
    * every reader checks for null first.
    */
   private Set<String> pendingDownloads;

   /**
    * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
    * localized message with the path. It is attached to each map this service creates or adopts.
    */
   private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener() {
      @Override
      public final void onDeleted(String key, String path, boolean success) {
         if (success)
            broadcastDeleted(key, path);
         else
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
      }
   };

   /**
    * Field initializers run in textual order, so cacheMapListener above is already set here while
    * mapStatusListener further down is still null; onCreate attaches the status listener
    * afterwards.
    */
   private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);

   /**
    * Capacity passed to each AudioCacheMap this service creates.
    */
   static int getDefaultCacheSize() {
      return 1024;
   }

   /**
    * Raises the count before entering the foreground. Every call reuses the same notification id,
    * so several queued downloads update one notification rather than stacking several.
    */
   private void showForegroundNotification(Notification notification) {
      ++foregroundCount;

      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Ignores a null or empty filename. A null map removes the entry instead of storing it, since
    * ConcurrentHashMap rejects null values.
    */
   public static void registerCacheMap(final String filename, final AudioCacheMap map) {
      if (filename != null && filename.length() > 0) {
         if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();

         if (cacheMaps != null) {
            if (map != null)
               cacheMaps.put(filename, map);
            else
               cacheMaps.remove(filename);
         }
      }
   }

   /**
    * Returns null for an empty name, before any map has been registered, or when nothing is stored
    * under the name.
    */
   public static AudioCacheMap getCacheMap(final String filename) {
      AudioCacheMap result = null;

      if (filename != null && filename.length() > 0) {
         if (cacheMaps != null)
            result = cacheMaps.get(filename);
      }

      return result;
   }

   /**
    * Records in the private "AudioCacheService" preferences file that a cache file was merged away
    * or not found, under the key "notfound_" plus the filename. apply writes asynchronously, and
    * the flag persists across restarts, so mergeAndDelete skips that file from then on.
    */
   private static void markNotFound(Context context, String filename) {
      if (filename != null && filename.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + filename, true);
               editor.apply();
            }
         }
      }
   }

   /**
    * Reads the flag written by markNotFound, defaulting to false for unknown files and for a null
    * or empty name.
    */
   private static boolean isMarkedNotFound(Context context, String filename) {
      boolean result = false;

      if (filename != null && filename.length() > 0) {
         SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (preferences != null)
            result = preferences.getBoolean("notfound_" + filename, false);
      }

      return result;
   }

   /**
    * Starts a save of the current map under currentKey only when a change was recorded after the
    * last successful save began; startSaver then also skips it if a save of that file is already
    * running.
    */
   private void saveIfDirty() {
      if (isDirty()) {
         System.currentTimeMillis();
         startSaver(currentKey, currentMap);
      }
   }

   /**
    * Registers the outgoing map under its key before saving, so switching back to that file later
    * finds it in memory through getCacheMap instead of reloading. It has to run before
    * switchToFile replaces currentMap.
    */
   private void saveCurrent() {
      registerCacheMap(currentKey, currentMap);
      saveKey(currentKey);
   }

   /**
    * Saves currentMap under the given name, which may differ from currentKey when SAVE_CACHE names
    * another file explicitly.
    */
   private void saveKey(String key) {
      startSaver(key, currentMap);
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Hands bound clients this instance through a generic binder so they can call the public
      // methods directly.
      return new ServiceBinder<AudioCacheService>(this);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Creates the "audio_cache" channel that getNotificationBuilder targets: low importance,
      // hidden on the lock screen, and with no badge, lights or vibration.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // NotificationChannel exists only on API 26+
         NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
         channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         channel.setShowBadge(false);
         channel.enableLights(false);
         channel.enableVibration(false);

         notificationManager.createNotificationChannel(channel);
      }

      // Replaces a missing map or the shared EMPTY sentinel with a fresh one, so later calls never
      // write into the sentinel.
      if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
         currentMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);

      // Attached here rather than in the field initializer, because mapStatusListener is declared
      // after currentMap and is still null when currentMap is first built.
      currentMap.statusListener = mapStatusListener;

      // Each receiver is registered only once per instance; its filter lists exactly the reply
      // actions its onReceive handles.
      if (fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev442089.app499692.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         fileDownloaderReceiver = new FileDownloaderReceiver();
         if (fileDownloaderReceiver != null) {
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
         }
      }

      if (saverReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null) {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Starts with no save in flight, so no stray saver reply can match until startSaver
            // sets a name.
            savingFilename = "";
         }
      }

      if (loaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null) {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Starts with no load in flight, so loader cancel and error replies are ignored until
            // startLoader sets a name.
            loadingFilename = "";
         }
      }

      if (updaterReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.SAVED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         updaterReceiver = new AudioCacheUpdaterReceiver();
         if (updaterReceiver != null) {
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
         }
      }

   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind, rather than onBind, when clients bind
      // again later.
      return true;
   }

   @Override
   public void onDestroy() {
      if (fileDownloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }

      if (saverReceiver != null) {
         localBroadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFilename = "";
      }

      if (loaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFilename = "";
      }

      if (updaterReceiver != null) {
         localBroadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      saveIfDirty();

      // The map may stay referenced in the static registry, so its listeners are cleared to stop
      // it calling back into this destroyed service.
      if (currentMap != null) {
         currentMap.statusListener = null;
         currentMap.deleteListener = null;
      }
      currentMap = null;

      super.onDestroy();
   }

   @Override
   public void onTaskRemoved(Intent intent) {
      super.onTaskRemoved(intent);
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();

      if (!action.equals("com.mivorio.dev442089.app499692.AudioCache.action.START")) {
         if (action.equals("com.mivorio.dev442089.app499692.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            // Falls back to the current cache when no filename is given; if both are empty,
            // startSaver ignores the request.
            if (filename == null || filename.length() == 0) {
               if (currentKey != null && currentKey.length() > 0)
                  filename = currentKey;
            }

            // With ONLY_IF_CHANGED set, the save runs only when isDirty reports a change since the
            // last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.ONLY_IF_CHANGED", false);
            if (! onlyIfChanged || isDirty())
               saveKey(filename);
         }
         else if (action.equals("com.mivorio.dev442089.app499692.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            // Same fallback as for saving; an empty result is ignored by startLoader.
            if (filename == null || filename.length() == 0) {
               if (currentKey != null && currentKey.length() > 0)
                  filename = currentKey;
            }
            startLoader(filename);
         }
         else if (action.equals("com.mivorio.dev442089.app499692.AudioCache.action.SET_ITEM")) {
         }
         else if (action.equals("com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", false);
            // Optional PendingIntent fired when the download completes with AUTOPLAY set; it is
            // passed through the downloader and returned in its reply.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, pendingIntent);
         }
         else if (action.equals("com.mivorio.dev442089.app499692.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            // Deletes the cached file for the URI in the current map; the outcome arrives later as
            // a DELETED or ERROR broadcast.
            deleteItem(uri);
         }
      }

      return START_NOT_STICKY;
   }

   /**
    * The intent carries only the filename, so the map is first registered under that name for the
    * saver service to find. A save already running for the same name is not restarted. On API 26
    * and later the saver is started as a foreground service.
    */
   private void startSaver(String filename, AudioCacheMap map) {
      if (filename != null && filename.length() > 0) {
         if (map != null) {
            if (!filename.equals(savingFilename)) {
               Intent intent = new Intent(this, AudioCacheSaver.class);
               registerCacheMap(filename, map);
               intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
               savingFilename = filename;
               saveStartTime = System.currentTimeMillis();
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
            }
         }
      }
   }

   /**
    * Launches AudioCacheLoader unless that file is already loading, and drops a deferred load of
    * the same file because it is now running. The LOADED reply is accepted only if the file is
    * still currentKey by then.
    */
   final void startLoader(String filename) {
      if (filename != null && filename.length() > 0) {
         if (!filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(intent);

            if (filename.equals(pendingLoadFilename))
               pendingLoadFilename = "";
         }
      }
   }

   /**
    * With no registered map, a fresh empty map is installed, registered and loaded. When the
    * loader later reports LOADED for this file, switchToFile runs again with mergeOld set, and any
    * entries collected in the placeholder meanwhile are merged into a different map registered
    * under the name. An adopted map gets both listeners reattached, because onDestroy clears them.
    */
   private void switchToFile(final String filename, boolean mergeOld) {
      AudioCacheMap map;

      map = getCacheMap(filename);
      if (map == null) {
         currentMap = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
         currentMap.statusListener = mapStatusListener;
         registerCacheMap(filename, currentMap);
         startLoader(filename);
      }
      else {
         map.deleteListener = cacheMapListener;
         map.statusListener = mapStatusListener;
         if (mergeOld) {
            if (currentMap != null && map != currentMap)
               map.merge(currentMap);
         }
         currentMap = map;
      }
      // currentKey is updated last, after currentMap already points at the map for the new file.
      currentKey = filename;
   }

   /**
    * Picking the same file does nothing. Switching away from a real file saves it first and does
    * not carry its entries over. When no file was selected yet, entries gathered meanwhile are
    * merged into the target's registered map. Example: currentKey is empty, two URIs were queued,
    * and a map for "a" is registered; setCurrent("a") merges both entries into that map.
    */
   public final void setCurrent(String filename) {
      /* make filename the current cache */

      if (filename.length() > 0) {
         if (currentMap != null) {
            if (!filename.equals(currentKey)) {
               /* don't switch to the same file again */
               if (currentKey != null && currentKey.length() > 0) {
                  saveCurrent();
                  switchToFile(filename, false);
               }
               else {
                  /* check memory cache for an already existing item */
                  /* merge current into it */
                  /* if no existing item, just set the filename and start the loader */

                  switchToFile(filename, true);
               }
            }
         }
         else {
            switchToFile(filename, false);
         }
      }
   }

   /**
    * Returns the directory reported by the current map rather than currentKey, or an empty string
    * once the map is gone.
    */
   public final String getCurrentKey() {
      String result = "";

      if (currentMap != null)
         result = currentMap.getDirectory();

      return result;
   }

   /**
    * These setters all delegate to the current map and do nothing after onDestroy has cleared it;
    * any status change the map reports reaches mapStatusListener and marks the service dirty.
    */
   public final void setItemSize(String filename, int size) {
      if (currentMap != null)
         currentMap.setSize(filename, size);
   }

   public final void setItemFlag(String filename, boolean flag) {
      if (currentMap != null)
         currentMap.setCached(filename, flag);
   }

   public final void setItemStatus(String filename, CacheState status) {
      if (currentMap != null)
         currentMap.setStatus(filename, status);
   }

   public final void setItemSizeAndStatus(String filename, int size, CacheState status) {
      if (currentMap != null)
         currentMap.setSizeAndStatus(filename, size, status);
   }

   /**
    * Falls back to CacheItem.empty() instead of null when no map is present.
    */
   public final CacheItem getCacheItem(String key) {
      if (currentMap != null)
         return currentMap.getItem(key);
      else
         return CacheItem.empty();
   }

   /**
    * Returns an empty string instead of null when no map is present.
    */
   public final String getFilePath(String key) {
      if (currentMap != null)
         return currentMap.getPath(key);
      else
         return "";
   }

   public final String getItemKey(String key) {
      if (currentMap != null)
         return currentMap.getItemKey(key);
      else
         return "";
   }

   /**
    * Membership test against the current map only; maps in the static registry for other files are
    * not consulted.
    */
   public final boolean containsItem(String key) {
      if (currentMap != null)
         return currentMap.contains(key);
      else
         return false;
   }

   public final boolean isCached(String key) {
      if (currentMap != null)
         return currentMap.isCached(key);
      else
         return false;
   }

   /**
    * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
    * then merges the current map into it, deletes the file and marks it not found. Files already
    * marked, and the current file, are skipped. loadingFilename is left untouched, so this can run
    * alongside a normal load.
    */
   public final void mergeAndDelete(String filename) {
      if (filename.length() > 0) {
         if (!isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentKey)) {
               Intent intent = new Intent(this, AudioCacheLoader.class);
               intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
               intent.putExtra("com.mivorio.dev442089.app499692.extra.MERGE_AND_DELETE", true);
               startService(intent);
            }
         }
      }
   }

   /**
    * Starts a download without overwrite, autoplay or a completion intent.
    */
   public final boolean download(String fromUri) {
      return startDownload(fromUri, false, false, null);
   }

   /**
    * Returns true when the item is already pending, queued now, or already cached. The foreground
    * count is raised only for a download that is queued, which its reply lowers again.
    */
   public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, final PendingIntent pendingIntent) {
      // Example with caching enabled and "u" neither pending nor cached: status becomes QUEUED,
      // the foreground notification appears, the target path is stored, the downloader starts, "u"
      // is added to pendingDownloads, and the result is true. If "u" is cached and its file
      // exists, the status becomes READY, ALREADY_IN_CACHE is broadcast, and the count is not
      // touched. A missing map, an empty URI, or caching being off returns false.
      boolean result;

      result = isPending(fromUri);
      if (!result) {
         if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (overwrite || !currentMap.isCached(fromUri) || !new File(currentMap.getPath(fromUri)).exists()) {
               if (CachePreferences.isCachingEnabled()) {
                  NotificationCompat.Builder notificationBuilder = getNotificationBuilder();

                  // Clears the file name left by the previous download's progress updates before
                  // the builder is shown again.
                  Notification notification = notificationBuilder.setContentText("").build();
                  showForegroundNotification(notification);

                  currentMap.setStatus(fromUri, CacheState.QUEUED);

                  // Creates the cache directory before the downloader tries to write into it.
                  new File(currentMap.getDirectory()).mkdirs();

                  // The target path is computed by the map and stored on the item, so the
                  // DOWNLOADED handler and deleteItem can find the file later.
                  String toPath = currentMap.makePath(fromUri);
                  currentMap.setPath(fromUri, toPath);

                  Intent intent = new Intent(this, FileDownloader.class);
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", currentMap.getPath(fromUri));
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.ACCEPT_HEADER", "audio/*");
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", autoPlay);
                  // Tags the request with the cache file current at queue time. If the user
                  // switches caches before the reply arrives, the downloader receiver sees a
                  // mismatch and routes the result to AudioCacheUpdater.
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.AUDIO_CACHE_FILENAME", currentKey);
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.TIMESTAMP", System.currentTimeMillis());
                  if (pendingIntent != null)
                     intent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT", pendingIntent);
                  intent.putExtra("com.mivorio.dev442089.app499692.extra.OVERWRITE", false);

                  // Lists text/html as an unacceptable response type for the downloader.
                  ArrayList<String> mimeTypes = new ArrayList<String>();
                  mimeTypes.add("text/html");
                  intent.putStringArrayListExtra("com.mivorio.dev442089.app499692.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                  startService(intent);

                  addPending(fromUri);

                  result = true;
               }
               else
                  result = false;
            }
            else {
               String toPath = currentMap.getPath(fromUri);
               currentMap.setStatus(fromUri, CacheState.READY);

               broadcastAlreadyInCache(fromUri, toPath);

               result = true;
            }
         }
         else
            result = false;
      }

      return result;
   }

   /**
    * Only items in QUEUED or DOWNLOADING state are cancelled. The downloader's CANCELLED reply,
    * not this call, updates the status and releases the foreground count.
    */
   public final void cancelDownload(String fromUri) {
      if (currentMap != null)
      {
         if (fromUri != null && fromUri.length() > 0)
         {
            CacheState state = currentMap.getStatus(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
               Intent intent = new Intent("com.mivorio.dev442089.app499692.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
               intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
               intent.putExtra("com.mivorio.dev442089.app499692.extra.TIMESTAMP", System.currentTimeMillis());
               intent.putExtra("com.mivorio.dev442089.app499692.extra.AUDIO_CACHE_FILENAME", currentKey);
               startService(intent);
            }
         }
      }
   }

   /**
    * Returns true for any cached item, even when it has no path. The deletion runs asynchronously;
    * on success the item is marked uncached and READY so it can be downloaded again, and DELETED
    * is broadcast. A cached item whose file is already gone is reset the same way without a
    * broadcast. Returns false when caching is off or the item is not cached.
    */
   public final boolean deleteItem(String fromUri) {
      if (currentMap != null) {
         if (fromUri != null && fromUri.length() > 0) {
            if (CachePreferences.isCachingEnabled())
            {
               if (currentMap.isCached(fromUri))
               {
                  final String key = fromUri;
                  final String path = currentMap.getPath(fromUri);
                  if (path != null && path.length() > 0)
                  {
                     if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                           @Override
                           public final void onResult(boolean result) {
                              if (result) {
                                 currentMap.setCached(key, false);
                                 currentMap.setStatus(key, CacheState.READY);
                                 broadcastDeleted(key, path);
                              }
                              else {
                                 broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                              }
                           }
                        }).execute(path);
                     }
                     else {
                        currentMap.setCached(key, false);
                        currentMap.setStatus(key, CacheState.READY);
                     }
                  }

                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Backed by a set, so adding a URI again when the downloader reports DOWNLOADING leaves a
    * single entry.
    */
   private void addPending(String filename) {
      if (pendingDownloads == null)
         pendingDownloads = new ArraySet<>();
      pendingDownloads.add(filename);
   }

   /**
    * Null-safe for both the set and the name, so it returns false for a null URI and whenever
    * nothing is pending.
    */
   final boolean isPending(String filename) {
      return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
   }

   /**
    * Strictly greater: a save started at 1000 ms with a change at 1500 ms during the save leaves
    * the map dirty after SAVED sets lastSaveTime to 1000, so the next saveIfDirty saves again.
    */
   private boolean isDirty() {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Handles downloader replies. A reply counts for the current map when it is tagged with
    * currentKey or when its URI is already in the map.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {

      // receiver for downloader, catching only the files we requested from current set of cached files

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         String cacheFilename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.AUDIO_CACHE_FILENAME");
         // A reply without a cache filename counts as not current, and is then handled here only
         // if the current map contains its URI.
         boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentKey));

         if ("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               // Safe to dereference here, because onDestroy unregisters this receiver before it
               // nulls currentMap.
               if (isCurrent || currentMap.contains(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.TO_PATH");
                  currentMap.setStatus(fromUri, CacheState.DOWNLOADING);
                  // Re-adding covers downloads this instance did not queue itself; the set ignores
                  // duplicates.
                  addPending(fromUri);
                  broadcastDownloading(fromUri, toPath);
               }
            }
         }
         if ("com.mivorio.dev442089.app499692.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrent || currentMap.contains(fromUri)) {
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.TO_PATH");
                  currentMap.setCached(fromUri, true);
                  currentMap.setStatus(fromUri, CacheState.DOWNLOADED);

                  boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", false);
                  if (autoPlay) {
                     PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT");
                     if (pendingIntent != null) {
                        try {
                           pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                     }
                  }

                  // Evaluated before the URI leaves pendingDownloads, because isPending would
                  // report false afterwards.
                  boolean decrementForeground = (isCurrent || isPending(fromUri));

                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  // Sent after the pending entry is gone, so a listener that queries isPending on
                  // DOWNLOADED already sees the download as finished.
                  broadcastDownloaded(fromUri, toPath);

                  // Example: two downloads queued, count 2. The first DOWNLOADED lowers it to 1
                  // and the notification stays; the second lowers it to 0, triggers saveIfDirty,
                  // and stopForeground(true) removes the notification.
                  if (decrementForeground) {
                     --foregroundCount;
                     if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfDirty();

                        stopForeground(true);
                     }
                  }
               }
               // Runs whenever the reply belongs to another cache, even if the URI was also
               // updated in the current map above; the updater records the path in the cache it
               // was queued under.
               if (!isCurrent) {
                  // the file belongs to another cache, so let the updater record it there
                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.TO_PATH");
                  if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                     Intent updaterIntent = new Intent("com.mivorio.dev442089.app499692.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if (intent != null) {
                        // Copies every downloader extra, including the autoplay flag and intent,
                        // then sets the cache name, key and path explicitly.
                        updaterIntent.putExtras(intent.getExtras());
                     }
                     updaterIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                     updaterIntent.putExtra("com.mivorio.dev442089.app499692.extra.KEY", fromUri);
                     updaterIntent.putExtra("com.mivorio.dev442089.app499692.extra.PATH", toPath);
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) AudioCacheService.this.startForegroundService(updaterIntent); else AudioCacheService.this.startService(updaterIntent);
                  }
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrent || currentMap.contains(fromUri)) {
                  long progressBytes = intent.getLongExtra("com.mivorio.dev442089.app499692.extra.PROGRESS_BYTES", 0);
                  long totalBytes = intent.getLongExtra("com.mivorio.dev442089.app499692.extra.TOTAL_BYTES", 0);

                  String toPath = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.TO_PATH");

                  // Keeps only the file name for display. Example: "/data/x/cache/song.mp3"
                  // becomes "song.mp3". The backslash is tried only when no slash exists, and a
                  // path with neither separator is shown whole.
                  String filename = "";
                  if (toPath != null) {
                     filename = toPath;
                     int separatorIndex = filename.lastIndexOf('/');
                     if (separatorIndex < 0)
                        separatorIndex = filename.lastIndexOf('\\');
                     if (separatorIndex >= 0)
                        filename = filename.substring(separatorIndex + 1);
                  }

                  // The shared builder keeps this text and progress, so the next build in
                  // startDownload starts from the last values with only the text cleared.
                  getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false);
                  Notification notification = getNotificationBuilder().build();
                  notificationManager.notify(R.id.audio_download_notification, notification);
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrent || currentMap.contains(fromUri)) {
                  // Mirrors the DOWNLOADED bookkeeping without marking the item cached, so a
                  // cancelled item can be queued again.
                  currentMap.setStatus(fromUri, CacheState.CANCELLED);

                  if (isCurrent || isPending(fromUri)) {
                     if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                           pendingDownloads = null;
                     }

                     --foregroundCount;
                     if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfDirty();

                        stopForeground(true);
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
               if (isCurrent || currentMap.contains(fromUri)) {
                  // Broadcasts the downloader's message when one is given, otherwise a generic
                  // error with an empty FILE extra, then releases the pending entry and foreground
                  // count as the other replies do.
                  currentMap.setStatus(fromUri, CacheState.ERROR);

                  String errorMessage = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE");
                  if (errorMessage != null && errorMessage.length() > 0)
                     broadcastError(errorMessage);
                  else
                     broadcastError();

                  if (isCurrent || isPending(fromUri)) {
                     if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                           pendingDownloads = null;
                     }

                     --foregroundCount;
                     if (foregroundCount <= 0) {
                        foregroundCount = 0;

                        saveIfDirty();

                        stopForeground(true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Handles saver replies only for the save currently in flight. Each outcome clears
    * savingFilename and then starts any load that was deferred until the save finished.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               // Marks the map clean as of the save's start. Only a change recorded after that
               // time, including one made while the save ran, makes isDirty true again.
               lastSaveTime = saveStartTime;

               // Sent after lastSaveTime is updated, so a listener that queries the service on
               // SAVED sees the map as clean.
               broadcastSaved(filename);

               savingFilename = "";

               if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                  startLoader(pendingLoadFilename);
                  pendingLoadFilename = "";
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
            {
               // lastSaveTime is left alone, so the map stays dirty and the next saveIfDirty tries
               // again.
               broadcastCancelled(filename);

               savingFilename = "";

               if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                  startLoader(pendingLoadFilename);
                  pendingLoadFilename = "";
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename)) {
               // As with cancellation, the map stays dirty, so a later saveIfDirty retries the
               // save.
               broadcastError();

               savingFilename = "";

               if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                  startLoader(pendingLoadFilename);
                  pendingLoadFilename = "";
               }
            }
         }
      }
   }

   /**
    * Handles loader replies. Requests flagged MERGE_AND_DELETE come from mergeAndDelete and are
    * handled apart from normal loads, which are filtered by currentKey or loadingFilename.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");

            boolean broadcast = false;
            if (filename != null && filename.length() > 0) {
               // Merge path: the current map's entries are merged into the map loaded for the
               // other file, and that map becomes current and is registered under currentKey. The
               // other file's stream file is then deleted, it is marked not found, and its
               // registry entry is dropped, so later mergeAndDelete calls skip it.
               if (intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.MERGE_AND_DELETE", false)) {
                  if (filename != null && filename.length() > 0) {
                     if (!filename.equals(currentKey)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                           if (map != null) {
                              map.deleteListener = cacheMapListener;
                              map.statusListener = mapStatusListener;
                              if (map != currentMap) {
                                 if (currentMap != null)
                                    map.merge(currentMap);
                              }
                              currentMap = map;
                              registerCacheMap(currentKey, currentMap);
                           }

                           // The cache file lives in the app's private files directory, resolved
                           // by getFileStreamPath.
                           File file = getFileStreamPath(filename);
                           final String path = file.getAbsolutePath();
                           if (file.exists()) {
                              new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                 @Override
                                 public final void onResult(boolean result) {
                                    // the outcome of deleting the merged file is ignored
                                 }
                              }).execute(path);
                           }

                           markNotFound(AudioCacheService.this, filename);

                           if (filename != null && filename.length() > 0) {
                              if (cacheMaps != null)
                                 cacheMaps.remove(filename);
                           }

                           broadcast = true;
                        }
                     }
                  }
               }
               else {
                  // A normal load is accepted only while its file is still current; switchToFile
                  // then adopts the registered map and merges in entries gathered while loading.
                  if (filename.equals(currentKey)) {
                     switchToFile(filename, true);

                     if (filename.equals(pendingLoadFilename))
                        pendingLoadFilename = "";
                     broadcast = true;
                     loadingFilename = "";
                  }
               }
            }

            if (broadcast) {
               // A load or merge counts as a change, so the combined map is written out by the
               // next saveIfDirty.
               lastChangeTime = System.currentTimeMillis();
               broadcastLoaded(filename);
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");
            if (filename != null) {
               if (filename.equals(loadingFilename)) {
                  broadcastCancelled(filename);
                  loadingFilename = "";
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");

            // A missing file asked for by mergeAndDelete is marked so it is not requested again; a
            // missing file for a normal load reports an error if it was the load in flight.
            if (intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.MERGE_AND_DELETE", false)) {
               markNotFound(AudioCacheService.this, filename);
            }
            else {
               if (filename != null) {
                  if (filename.equals(loadingFilename)) {
                     broadcastError();
                     loadingFilename = "";
                  }
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.FILENAME");

            // Errors from merge requests are dropped silently; only the load in flight reports a
            // generic error.
            if (!intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.MERGE_AND_DELETE", false))
            {
               if (filename != null) {
                  if (filename.equals(loadingFilename)) {
                     broadcastError();
                     loadingFilename = "";
                  }
               }
            }
         }
      }
   }

   /**
    * Handles replies from AudioCacheUpdater for downloads finished under a cache that was no
    * longer current. If the key is still pending here it releases that entry and the foreground
    * count; otherwise it only broadcasts.
    */
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            String key = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.KEY");
            if (key != null && key.length() > 0) {

               String path = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.PATH");

               boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", false);
               if (autoPlay) {
                  // The intent travels in the extras the downloader receiver copied onto the
                  // updater request.
                  PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT");
                  if (pendingIntent != null) {
                     try {
                        pendingIntent.send();
                     } catch (PendingIntent.CanceledException ignored) {
                     }
                  }
               }

               if (isPending(key)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(key);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  broadcastDownloaded(key, path);

                  --foregroundCount;
                  if (foregroundCount <= 0) {
                     foregroundCount = 0;

                     saveIfDirty();

                     stopForeground(true);
                  }
               }
               else {
                  broadcastDownloaded(key, path);
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            // A cancelled or failed update only releases the pending entry and the foreground
            // count; nothing is broadcast to clients.
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
               if (isPending(fromUri)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  --foregroundCount;
                  if (foregroundCount <= 0) {
                     foregroundCount = 0;

                     saveIfDirty();

                     stopForeground(true);
                  }
               }
            }
         }
         else if ("com.mivorio.dev442089.app499692.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.KEY");
            if (fromUri != null && fromUri.length() > 0) {
               if (isPending(fromUri)) {
                  if (pendingDownloads != null) {
                     pendingDownloads.remove(fromUri);
                     if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                  }

                  --foregroundCount;
                  if (foregroundCount <= 0) {
                     foregroundCount = 0;

                     saveIfDirty();

                     stopForeground(true);
                  }
               }
            }
         }
      }
   }

   /**
    * Each broadcast helper sends a local broadcast with the default category and the same extra
    * keys the worker services use, so clients read replies the same way.
    */
   private void broadcastDownloading(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", key);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", path);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   private void broadcastSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Generic error with an empty FILE extra, for failures that have no item or message.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILE", "");
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Puts the downloader's error message into the FILE extra rather than ERROR_MESSAGE.
    */
   private void broadcastError(String file) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILE", file);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Carries both the item key and a human-readable message, as used for failed deletions.
    */
   final void broadcastErrorMessage(String key, String message) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE", message);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILE", key);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastCancelled(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDownloaded(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", toPath);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Tells clients the requested URI was already cached and where its file lives, in place of a
    * DOWNLOADED reply.
    */
   private void broadcastAlreadyInCache(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
      intent.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", toPath);
      localBroadcastManager.sendBroadcast(intent);
   }

   final void broadcastDeleted(String fromUri, String toPath) {
         Intent intent = new Intent();
         intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.DELETED");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", fromUri);
         intent.putExtra("com.mivorio.dev442089.app499692.extra.TO_PATH", toPath);
         localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Builds the notification once on the "audio_cache" channel created in onCreate. It is ongoing
    * so it cannot be swiped away while downloads run, and it alerts only once, so frequent
    * progress updates stay silent.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if (notificationBuilder == null) {
         notificationBuilder = new ChannelNotificationBuilder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }

      return notificationBuilder;
   }

   /**
    * Every status change stamps lastChangeTime, which makes isDirty true, then broadcasts
    * STATUS_CHANGE with the enum name and item key before forwarding to the outside listener.
    */
   private StatusListener mapStatusListener = new StatusListener() {

      @Override
      public final void onStatusChanged(String key, CacheState state) {
         lastChangeTime = System.currentTimeMillis();

         Intent intent = new Intent();
         intent.setAction("com.mivorio.dev442089.app499692.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra("com.mivorio.dev442089.app499692.extra.STATUS", state.name());
         intent.putExtra("com.mivorio.dev442089.app499692.extra.FILE", key);
         localBroadcastManager.sendBroadcast(intent);

         if (statusListener != null)
            statusListener.onStatusChanged(key, state);
      }
   };
}
