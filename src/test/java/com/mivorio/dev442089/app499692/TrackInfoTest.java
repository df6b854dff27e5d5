/*
 * Tests the tasks that fetch track information, and the ringtone service, under Robolectric. setUp
 * writes zero-filled live.wav (16 KiB) and song.wav (1000 bytes), serves them with AudioHttpServer
 * and marks external storage mounted; tearDown stops the host and the server. Downloader,
 * LocalInfoTask and AssetInfoTask report through a TrackObserver, which Outcome records so a test
 * can wait for the first callback. Ringtone tests start SetRingtoneService with an AudioItem and a
 * RingtoneManager type, wait for RINGTONE_SET or ERROR, then check the stored default sound in the
 * media store.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.AudioHttpServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String P = "com.mivorio.dev442089.app499692.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioHttpServer server;
    private File files;

    @Before
    public void setUp() throws IOException {
        files = folder.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(files, "live.wav"))) {
            // The stream endpoint sends this file, so the listener's first read returns bytes.
            out.write(new byte[16 * 1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(files, "song.wav"))) {
            // 1000 bytes is the size assertDefaultSound expects to read back from each stored
            // sound.
            out.write(new byte[1000]);
        }
        server = new AudioHttpServer(files, "live.wav", 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop();
    }

    /** Records what a task tells its observer. */
    private static final class Outcome implements TrackInfoTask.TrackObserver {
        /**
         * The fields are volatile so a value written by the thread that delivers the callback is
         * seen by the test's polling lambda.
         */
        volatile String said;
        volatile TrackData data;

        @Override
        public void onTrackInfoLoaded(AudioItem item, TrackData data, boolean fromCache) {
            // data is written before said, so a waiter that sees said set also sees data.
            this.data = data;
            said = "loaded";
        }

        @Override
        public void onErrorLoading(AudioItem item) {
            said = "error";
        }

        @Override
        public void onNoInfoFound(AudioItem item) {
            said = "none";
        }
    }

    private Outcome fetchStats(String streamUrl) {
        final Outcome outcome = new Outcome();
        // Waits for any of the three callbacks; the returned Outcome tells which one fired.
        new Downloader(outcome).execute(streamUrl);
        host.waitFor(() -> outcome.said != null);
        return outcome;
    }

    @Test
    public void aLiveStreamsStatsComeFromItsServer() throws IOException {
        server.setStreamTitle("Band, The – Song, live");
        // A connected listener that has already read is what makes the server report 1 current, 1
        // unique and 1 peak listener; 32 and 128 are the server's own figures.
        final HttpURLConnection listener = (HttpURLConnection) new URL(server.baseUrl() + "/stream").openConnection();
        try (InputStream in = listener.getInputStream()) {
            assertTrue(in.read(new byte[1024]) > 0);
            final TrackData data = fetchStats(server.baseUrl() + "/stream").data;
            assertEquals(1, data.status);
            assertEquals(1, data.currentListeners);
            assertEquals(1, data.uniqueListeners);
            assertEquals(1, data.peakListeners);
            assertEquals(32, data.maxListeners);
            assertEquals(128, data.bitrate);
            assertEquals("Band, The – Song, live", data.getStreamTitle());
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void aReplyThatIsNoStatsPageGivesNoInfoAndNoServerAnError() throws IOException {
        // parse gives null for a page without stats, and for a comma list with a non-numeric
        // field.
        assertNull(TrackData.parse("<html><body>Not found</body></html>"));
        assertNull(TrackData.parse("<html><body>1,1,x,32,1,128,Title</body></html>"));
        // Three endpoints and their results: a server that answers every path with an ordinary
        // page gives "none", unreachable port 1 gives "error", and https against the plain http
        // server gives "error".
        final HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            final byte[] body = "<html><body>It works</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            assertEquals("none", fetchStats("http://localhost:" + other.getAddress().getPort() + "/live").said);
        } finally {
            other.stop(0);
        }
        assertEquals("error", fetchStats("http://localhost:1/live").said);
        assertEquals("error", fetchStats(server.baseUrl().replace("http", "https") + "/stream").said);
    }

    @Test
    public void tagsOfAFileAndOfAnAsset() throws IOException {
        // Metadata is registered for the path, and the task joins artist and title as "Band –
        // Song". The untagged path has nothing registered, so it gives "none".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/tagged.wav"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/music/tagged.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        final Outcome tagged = new Outcome();
        new LocalInfoTask(tagged).execute("/music/tagged.wav");
        host.waitFor(() -> tagged.said != null);
        assertEquals("Band – Song", tagged.data.getStreamTitle());

        final Outcome untagged = new Outcome();
        new LocalInfoTask(untagged).execute("/music/untagged.wav");
        host.waitFor(() -> untagged.said != null);
        assertEquals("none", untagged.said);

        final File song = new File(files, "song.wav");
        // The descriptor covers all of song.wav, and the metadata is keyed on the same descriptor,
        // offset 0 and length. A title alone becomes the stream title.
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, song.length()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Bundled");
        final Outcome bundled = new Outcome();
        new AssetInfoTask(bundled).execute(asset);
        host.waitFor(() -> bundled.said != null);
        assertEquals("Bundled", bundled.data.getStreamTitle());
    }

    @Test
    public void aCancelledTaskTellsNobody() throws InterruptedException {
        final Outcome outcome = new Outcome();
        final Downloader task = new Downloader(outcome);
        task.execute(server.baseUrl() + "/stream");
        // The task is cancelled right after starting. The sleep and host.run() give any pending
        // callback time to arrive, so said staying null shows that none came.
        task.cancel(true);
        Thread.sleep(200);
        host.run();
        assertNull(outcome.said);
    }

    private Intent setRingtone(AudioItem item, int type) {
        // A new listener per call, registered before the service starts, so results.get(0) is this
        // call's reply.
        final List<Intent> results = host.listen(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
        host.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /** The default sound of a type, checked in the media store: its flag, folder and size. */
    private void assertDefaultSound(int type, String flag, String folder) throws IOException {
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // The query asks for the type's flag column and RELATIVE_PATH. The flag must be 1, and the
        // path is the standard folder with a trailing slash.
        try (Cursor row = app.getContentResolver().query(uri, new String[] {flag,
                MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(folder + "/", row.getString(1));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The stored sound must hold the full 1000 bytes of song.wav.
            assertEquals(1000, Playlist.readAll(in).length);
        }
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationSoundOrAlarm() throws IOException {
        final File song = new File(files, "song.wav");
        // Three sources: a local file as the ringtone, a server URL as the notification sound, and
        // an unreachable URL whose cache entry points at song.wav as the alarm.
        final Intent ringtone = setRingtone(new AudioItem("Song", "", song.getPath(), AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", ringtone.getAction());
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES);

        setRingtone(new AudioItem("Song", "", server.baseUrl() + "/files/song.wav", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS);

        // The entry marks the unreachable URL as cached at song.wav's path, so the stored alarm
        // can only come from that file. It is unregistered in finally so later tests do not see
        // it.
        final AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setCached("http://localhost:1/gone/song.wav", true);
        cache.setPath("http://localhost:1/gone/song.wav", song.getPath());
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            setRingtone(new AudioItem("Song", "", "http://localhost:1/gone/song.wav", AudioItem.TrackType.REMOTE),
                    RingtoneManager.TYPE_ALARM);
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void aSoundThatCannotBeHadIsAnError() {
        // A missing file gives ERROR with a message, and no default ringtone is set.
        final Intent result = setRingtone(new AudioItem("Gone", "", "/music/gone.wav", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "SetRingtoneService.ERROR", result.getAction());
        assertNotNull(result.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
