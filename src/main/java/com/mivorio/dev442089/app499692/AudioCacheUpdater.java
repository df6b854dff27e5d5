/*
 * Handles SET_DOWNLOADED starts, each on its own worker thread. The thread reads the index file
 * name, key and path from the intent and updates the index registered under that name. Otherwise
 * it loads the index from app storage, or starts an empty one when the file is missing, and saves
 * it. The result goes out as a local broadcast carrying the key; success also carries the path and
 * the request's autoplay flag and intent. Any other action ends its start at once.
 */
package com.mivorio.dev442089.app499692;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the current one: marks the key
 * downloaded with its path and saves that index, in the foreground on a worker thread. Broadcasts
 * SAVED (with the downloader's AUTOPLAY extras) or ERROR.
 */
public class AudioCacheUpdater extends Service {
    private static final String PREFIX = "com.mivorio.dev442089.app499692.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification,
                new ChannelNotificationBuilder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        // The foreground call above runs even for a start that is ignored here; stopSelf(startId)
        // then ends just this start.
        if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                update(intent);
                stopSelf(startId);
            }
        }, "AudioCacheUpdater").start();
        return START_NOT_STICKY;
    }

    private void update(Intent intent) {
        final String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // The broadcast starts as ERROR and switches to SAVED only after save returns, so a
        // missing extra or any IOException reports failure.
        final Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        if ((filename != null) && (key != null) && (path != null)) {
            final File file = getFileStreamPath(filename);
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A registered map is changed in place, so its users see the update. A loaded or
                // new map is only used to write the file and is not registered.
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty index; a malformed one still reaches the
                        // outer catch as ERROR.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // setCached creates the entry, setStatus notifies any statusListener, and setPath
                // stores the path and derives the file name.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setPath(key, path);
                map.save(file);
                broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra(EXTRA_PATH, path);
                broadcast.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                // The cast selects putExtra(String, Parcelable); an absent intent passes on as
                // null.
                broadcast.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
