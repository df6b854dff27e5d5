/*
 * Robolectric tests of the download cache against AudioHttpServer, which serves files from a
 * temporary folder. AudioCacheService takes download, save, merge and cancel requests, as intents
 * or direct calls, and reports progress through CacheItem states. FileDownloader carries out the
 * transfers and AudioCacheSaver writes the index file. FileDownloadHelper and AudioCacheMap are
 * also tested on their own. Most checks wait with Host.waitFor, because downloads and saves finish
 * on other threads.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AudioHttpServer;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.mivorio.dev442089.app499692.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioHttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Files are zero-filled: a 300 KiB song, a 64 KiB live.wav and a 100-byte notes.html page.
        final File files = folder.newFolder();
        write(new File(files, "song.wav"), 300 * 1024);
        write(new File(files, "live.wav"), 64 * 1024);
        write(new File(files, "notes.html"), 100);
        server = new AudioHttpServer(files, "live.wav", 0);
        // Clears any map left registered under the shared name so no map from an earlier test is
        // reused.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = host.bindable(AudioCacheService.class);
        cache.setCurrent("audio_cache.dat");
        // setCurrent selects the shared index file, and host.run lets the service finish that
        // before a test begins.
        host.run();
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop();
    }

    private static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private String song() {
        return server.baseUrl() + "/files/song.wav";
    }

    /**
     * The autoplay flag is true exactly when a PendingIntent is given.
     */
    private void download(String uri, PendingIntent autoplay) {
        final Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    @Test
    public void downloadEndsWithTheFileInTheCacheAndTheIndexSaved() throws IOException {
        download(song(), null);
        host.waitFor(() -> cache.getCacheItem(song()).state == CacheItem.CacheState.DOWNLOADED);
        final CacheItem item = cache.getCacheItem(song());
        assertTrue(item.downloaded);
        // The uri maps to the cached file, which holds all 300 KiB with no .part file left beside
        // it.
        final File file = new File(cache.getFilePath(song()));
        assertEquals(300 * 1024, file.length());
        // The item's own fileName resolves to the same path as its uri.
        assertEquals(file.getPath(), cache.getFilePath(item.fileName));
        assertFalse(new File(file.getPath() + ".part").exists());

        // the finished download is saved with the index, and the index reads back
        final File index = app.getFileStreamPath("audio_cache.dat");
        // The index is written after the download without being asked; loading it back with
        // capacity 10 must find the song.
        host.waitFor(index::exists);
        assertTrue(AudioCacheMap.load(index, 10).isCached(song()));

        // asking again for a file already in the cache leaves the service out of the foreground
        host.waitFor(() -> shadowOf(cache).isForegroundStopped());
        // download returns true for a uri already cached.
        assertTrue(cache.download(song()));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsWrittenIsSavedNext() throws InterruptedException {
        final File index = app.getFileStreamPath("audio_cache.dat");
        // Deleted so the polling loop below can tell when the saver has written.
        index.delete();
        // Calling onStartCommand directly records the start of AudioCacheSaver without running it;
        // the test then builds and starts the saver itself from that recorded intent.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        // The short sleeps keep the start of the save, the change and the reply apart in time.
        Thread.sleep(2);
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create()
                .startCommand(0, 1);
        // Polls up to 1000 times at 5 ms, about five seconds, for the written file.
        for (int i = 0; (i < 1000) && !index.exists(); i++) {
            Thread.sleep(5);
        }
        // Added after the saver began writing, so the file just written lacks this entry.
        cache.setItemStatus("late", CacheItem.CacheState.QUEUED);
        Thread.sleep(2);
        // the saver's reply comes only now
        shadowOf(Looper.getMainLooper()).idle();

        // With ONLY_IF_CHANGED the save runs only if the cache counts as changed; the late entry
        // must still count, and the wait ends when the reloaded file holds it.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.waitFor(() -> AudioCacheMap.load(index, 10).contains("late"));
    }

    @Test
    public void downloadWithAutoplaySendsItsPendingIntent() {
        final Intent play = new Intent("autoplay.PLAY");
        // An activity PendingIntent, so the autoplay shows up as a started activity once the file
        // is cached.
        download(song(), PendingIntent.getActivity(app, 1, play, 0));
        host.waitFor(() -> cache.isCached(song()));
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("autoplay.PLAY", started.getAction());
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() {
        // The /stream path is used so the download is still DOWNLOADING when the cancel arrives.
        final String stream = server.baseUrl() + "/stream";
        download(stream, null);
        host.waitFor(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(stream);
        host.waitFor(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.CANCELLED);
        // Waits for the FileDownloader service to be gone before checking that neither the file
        // nor its .part remains.
        host.waitFor(() -> host.service(FileDownloader.class) == null);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        assertFalse(cache.isCached(stream));
        final File path = new File(cache.getFilePath(stream));
        assertFalse(path.exists());
        assertFalse(new File(path.getPath() + ".part").exists());

        // a cancel with no uri cancels whatever runs
        download(stream, null);
        host.waitFor(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        // A cancel intent without a uri extra, sent straight to FileDownloader.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        host.waitFor(() -> cache.getCacheItem(stream).state == CacheItem.CacheState.CANCELLED);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(song(), null);
        host.waitFor(() -> cache.isCached(song()));
        final File file = new File(cache.getFilePath(song()));
        // deleteItem returns true when a cached file was removed; the entry stays, back in READY,
        // and a second delete returns false.
        assertTrue(cache.deleteItem(song()));
        host.waitFor(() -> !cache.isCached(song()));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(song()).state);
        assertFalse("nothing cached, nothing to delete", cache.deleteItem(song()));
    }

    @Test
    public void aPagesOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws IOException {
        // The shared cache holds size 7 for shared; the page's own file says 99 and also holds a
        // cached, downloaded entry named page.
        cache.setItemSize("shared", 7);
        final AudioCacheMap own = new AudioCacheMap(10, null);
        own.setCached("page", true);
        own.setStatus("page", CacheItem.CacheState.DOWNLOADED);
        own.setSize("shared", 99);
        own.save(app.getFileStreamPath("Audio76535_cache.dat"));

        // The merge finishes off the calling thread; it adds page, overwrites shared with 99 and
        // deletes the page's file.
        cache.mergeAndDelete("Audio76535_cache.dat");
        host.waitFor(() -> cache.containsItem("page"));
        assertTrue(cache.isCached("page"));
        assertEquals("the merged file's entries win", 99, cache.getCacheItem("shared").size);
        host.waitFor(() -> !app.getFileStreamPath("Audio76535_cache.dat").exists());

        // A plain save followed by loading the index shows that the merged entries reach disk.
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.waitFor(() -> app.getFileStreamPath("audio_cache.dat").exists());
        final AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"), 10);
        assertTrue(saved.isCached("page"));
        assertEquals(99, saved.getItem("shared").size);
    }

    @Test
    public void refusedAndFailedDownloadsLeaveNoPartialFile() throws IOException {
        // The out folder does not exist yet.
        final File target = new File(folder.getRoot(), "out/file.wav");
        final FileDownloadHelper.DownloadListener listener = new FileDownloadHelper.DownloadListener() {
            @Override
            public void setTotalBytes(long totalBytes) {
            }

            @Override
            public int getBufferSize() {
                return 1024;
            }

            @Override
            public boolean onProgress(long bytesSoFar) {
                return false;
            }
        };
        // A text/html page and a file the server lacks must each end in an IOException that leaves
        // neither the target nor its .part file.
        for (String uri : new String[] {server.baseUrl() + "/files/notes.html", server.baseUrl() + "/files/gone.wav"}) {
            try {
                FileDownloadHelper.download(uri, target, "audio/*", Collections.singleton("text/html"), listener);
                fail(uri);
            } catch (IOException expected) {
                assertFalse(target.exists());
                assertFalse(new File(target.getPath() + ".part").exists());
            }
        }
    }

    @Test
    public void anLruEntryBeyondTheCapacityLosesItsFile() throws IOException {
        final File old = folder.newFile("old.wav");
        final String[] deleted = new String[1];
        // Capacity 2; the listener records the key followed by the success flag, so evicting old
        // with its file deleted records oldtrue.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted[0] = key + success);
        map.setCached("old", true);
        map.setPath("old", old.getPath());
        map.setStatus("newer", CacheItem.CacheState.QUEUED);
        // Reading old makes newer the least recently used entry, so adding newest evicts newer.
        map.getItem("old");
        map.setStatus("newest", CacheItem.CacheState.QUEUED);
        assertTrue("the recently read entry stays", map.contains("old"));
        assertFalse(map.contains("newer"));
        // Now old is least recently used: adding last evicts it, deletes its file and calls the
        // listener with success true.
        map.setStatus("last", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("old"));
        assertFalse(old.exists());
        assertEquals("oldtrue", deleted[0]);
    }
}
