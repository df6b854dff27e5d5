/*
 * Runs as a started service. Each start enters the foreground, then gets its own thread that looks
 * up the index registered under the given name and writes it through AudioCacheMap.save. The
 * thread then broadcasts the outcome as the action suffix and ends only its own start.
 */
package com.mivorio.dev442089.app499692;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache index (AudioCacheService.getCacheMap) to its file in app storage, on a
 * worker thread and in the foreground, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends Service {
    static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev442089.app499692.AudioCacheSaver.broadcast.";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Entering the foreground comes before any check, so it happens for every start, a null
        // intent included.
        startForeground(R.id.audio_cache_saver_notification,
                new ChannelNotificationBuilder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        // A null intent, as after a redelivery-free restart, gives a null name; only a non-null
        // map from getCacheMap is saved, otherwise ERROR is sent.
        final String filename = (intent == null) ? null : intent.getStringExtra(EXTRA_FILENAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "ERROR";
                final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map != null) {
                    try {
                        map.save(getFileStreamPath(filename));
                        result = "SAVED";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(broadcast);
                // stopSelf(startId) ends the service only when no later start has arrived, so
                // overlapping saves each finish.
                stopSelf(startId);
            }
        }, "AudioCacheSaver").start();
        // The service is not restarted if killed, so an interrupted save is not retried.
        return START_NOT_STICKY;
    }
}
