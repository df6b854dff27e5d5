/*
 * Each request runs on the IntentService worker thread. onHandleIntent opens a stream from the
 * chosen source and hands it to store, which returns a media store uri. That uri then becomes the
 * default for the requested type. Any IOException or RuntimeException along the way turns the
 * single result broadcast into ERROR. A copy downloaded for the request is deleted before that
 * broadcast goes out, whether the steps succeeded or not.
 */
package com.mivorio.dev442089.app499692;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification sound or alarm: copies the sound (a bundled
 * asset, a device file, or a remote file from the cache or downloaded) into the public Ringtones,
 * Notifications or Alarms folder, adds it to the media store with the matching flag and sets it as
 * the default. Broadcasts RINGTONE_SET or ERROR (with ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the request extras, both result actions and the error message extra, so a
     * receiver must match these full strings.
     */
    private static final String P = "com.mivorio.dev442089.app499692.";
    private static final String EXTRA_AUDIO_ITEM = P + "SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = P + "SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = P + "SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the sound becomes the ringtone; the same int chooses the folder and
        // flags in store and the word used by typeName.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Declared outside the try so finally can delete a downloaded copy even when the download
        // itself or the store step throws.
        File download = null;
        try {
            if ((item == null) || (item.uri == null)) {
                // Thrown so that a missing item takes the same ERROR path as a failed copy.
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            final boolean remote = AudioItem.isHttp(item.uri);
            // The name is used both for the file in the public folder and for the mime type, e.g.
            // a remote uri ending in bell.ogg gives bell.ogg and audio/ogg.
            final String name = remote ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName();
            // May be null when no map is registered under this name; then every remote item is
            // downloaded.
            final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            final InputStream in;
            // Asset uris are relative: with folder tones and uri a.mp3 the asset opened is
            // tones/a.mp3, and with no or an empty folder just a.mp3.
            if (item.isAsset()) {
                in = getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
            } else if (!remote) {
                in = new FileInputStream(item.uri);
            } else if ((cache != null) && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists()) {
                in = new FileInputStream(cache.getPath(item.uri));
            } else {
                // A cached copy is used only when the map marks it cached and its file still
                // exists; otherwise the sound is fetched into the app cache folder under its
                // guessed name.
                download = new File(getCacheDir(), name);
                // Only audio replies are wanted; a text/html reply, like a missing file, ends the
                // download with an IOException, which is reported as ERROR.
                FileDownloadHelper.download(item.uri, download, "audio/*", Collections.singleton("text/html"),
                        new FileDownloadHelper.DownloadListener() {
                            @Override
                            public void setTotalBytes(long totalBytes) {
                            }

                            @Override
                            public int getBufferSize() {
                                // The transfer runs in 64 KiB blocks.
                                return 64 * 1024;
                            }

                            @Override
                            public boolean onProgress(long bytesSoFar) {
                                return false;
                            }
                        });
                in = new FileInputStream(download);
            }
            final Uri uri;
            // Closes the source whether store returns or throws.
            try (InputStream source = in) {
                uri = store(source, name, item.title, type);
            }
            // store throws rather than returning null, so this only runs with a row that was
            // inserted and written.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(P + "SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result.setAction(P + "SetRingtoneService.ERROR");
            // String.valueOf turns a null message into the text null, so the extra is always
            // present.
            result.putExtra(P + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        } finally {
            if (download != null) {
                download.delete();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Gives the localized word for the type that goes into the storage error message.
     */
    private String typeName(int type) {
        return getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
    }

    /**
     * Writes the sound into the public folder of its type and adds it to the media store with the
     * type's flag: through the store itself on Android 10 and later, as a file before.
     */
    private Uri store(InputStream in, String name, String title, int type) throws IOException {
        // Any type other than alarm or notification goes to the Ringtones folder.
        final String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // For each of the three known types exactly one flag is true, e.g. TYPE_NOTIFICATION sets
        // only IS_NOTIFICATION; an unknown type sets none while still using Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri uri;
        final OutputStream out;
        // From Android 10 the row is inserted first, with a relative path, and the bytes are
        // written through the resolver. Before that, the file is written directly and its absolute
        // path is stored in DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = (uri == null) ? null : getContentResolver().openOutputStream(uri);
        } else {
            final File folder = Environment.getExternalStoragePublicDirectory(directory);
            final File file = new File(folder, name);
            // A folder that neither exists nor can be created leaves out null, and then no row is
            // inserted.
            out = (folder.isDirectory() || folder.mkdirs()) ? new FileOutputStream(file) : null;
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = (out == null) ? null : getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (out == null) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
        }
        try (OutputStream target = out) {
            Playlist.copy(in, target);
        }
        // Before Android 10 a null insert result shows only after the file was copied; on Android
        // 10 a null uri already left out null and threw above.
        if (uri == null) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
        }
        return uri;
    }

    private static String mimeType(String name) {
        final String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        return "audio/*";
    }
}
