/*
 * Runs as an IntentService, so intents are handled one at a time on its worker thread. The outcome
 * becomes the suffix of the broadcast action, so a receiver registers for BROADCAST_PREFIX plus
 * LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file and registers it with AudioCacheService before broadcasting LOADED,
 * FILE_NOT_FOUND or ERROR; the file name and the MERGE_AND_DELETE flag are echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev442089.app499692.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev442089.app499692.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev442089.app499692.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // ERROR is the default. It stays for a null or empty file name and for any other
        // IOException, such as a malformed file.
        String result = "ERROR";
        if ((filename != null) && (filename.length() > 0)) {
            try {
                // getFileStreamPath resolves the name in the app's private files directory. The
                // map gets the service's default cache size as capacity, so load may trim the
                // oldest entries.
                final AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename),
                        AudioCacheService.getDefaultCacheSize());
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are echoed so the receiver can tell which file this answer belongs
        // to, along with its flag.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
