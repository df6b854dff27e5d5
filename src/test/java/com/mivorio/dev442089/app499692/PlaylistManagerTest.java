/*
 * Drives the Audio76535 playlist manager service with intents under Robolectric and checks the
 * broadcast each request gets back. Every request is an explicit intent built from the M prefix
 * plus a FILENAME extra. answer() notes how many broadcasts the host listener has already
 * collected, starts the service, and returns the first entry past that mark, so one test can chain
 * several requests in order. The current playlist is static state on Audio76535_PlaylistManager:
 * tests seed it with setCurrentPlaylist, and tearDown clears it.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AudioHttpServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the per-page namespace in M, while extras use the
     * page-independent PlaylistManager.extra. prefix, which everyManagerAnswersALoad reuses for
     * all pages.
     */
    private static final String P = "com.mivorio.dev442089.app499692.";
    private static final String M = P + "Audio76535.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Both writing and reading the list go through the app's private files under this name.
     */
    private static final String FILE = "Audio76535_playlist.json";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The listener is registered as the test instance is built, before any request is sent. It
     * covers all five broadcast kinds, so answer() catches whichever reply the manager sends.
     */
    private final List<Intent> broadcasts = host.listen(M + "broadcast.PLAYLIST_LOADED",
            M + "broadcast.PLAYLIST_NOT_LOADED", M + "broadcast.PLAYLIST_EXPANDED", M + "broadcast.PLAYLIST_SAVED",
            M + "broadcast.ERROR");

    @After
    public void tearDown() {
        // The static current playlist would otherwise carry one test's list into the next, for
        // example into the null case of the save test.
        host.shutdown();
        Audio76535_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist list(String id, int size) {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Items differ only in title and uri (t0.wav, t1.wav, ...), so two lists made with the
            // same id and size match each other.
            items.add(new AudioItem("Track " + i, "", "t" + i + ".wav", AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, items);
    }

    private Intent request(String action) {
        // An explicit component plus an action name; every request carries FILENAME, so all
        // actions work on the same file.
        return new Intent(M + "action." + action, null, app, Audio76535_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Sends the request and returns the first broadcast that answers it. */
    private Intent answer(Intent request) {
        // Earlier replies stay in the list, so the size taken before starting the service is
        // exactly the index of this request's reply: with two earlier answers, before is 2 and
        // get(2) is the new one.
        final int before = broadcasts.size();
        app.startService(request);
        host.waitFor(() -> broadcasts.size() > before);
        return broadcasts.get(before);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadGivesAFreshSavedListAndRefusesAStaleOrMissingOne() throws IOException, InterruptedException {
        final Playlist saved = list("Audio76535/playlist_5", 2);
        // The file is written straight through PlaylistLoader, so LOAD reads a list the manager
        // did not write itself.
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        // 86400000 ms is one day, far more than the age of a file saved a moment ago, so the list
        // loads as fresh.
        final Intent loaded = answer(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(Audio76535_PlaylistManager.getCurrentPlaylist().matches(saved));
        assertEquals(PlaylistStatus.FRESH, Audio76535_PlaylistManager.getStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE of the next request, which
        // gives STALE.
        Thread.sleep(5);
        final Intent stale = answer(request("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        app.deleteFile(FILE);
        // No MAX_AGE extra is sent here; the missing file alone yields NOT_FOUND, and getStatus
        // reports the same afterwards.
        final Intent missing = answer(request("LOAD"));
        assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio76535_PlaylistManager.getStatus(app));
    }

    private Intent expandRequest() {
        // The seed is an empty built list named like the asset folder; EXPAND fills it from the
        // four resource arrays, which line up entry by entry.
        final Playlist.Builder seed = new Playlist.Builder(app);
        seed.name = "Audio76535/playlist_5";
        Audio76535_PlaylistManager.setCurrentPlaylist(seed.build());
        return request("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio76535_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio76535_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio76535_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio76535_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandTurnsTheResourceArraysIntoTheListAndSavesIt() throws IOException {
        // The served folder holds two episode files plus live.wav, which is passed to the server
        // separately.
        final File files = folder.newFolder();
        for (String name : new String[] {"episode1.wav", "episode2.wav", "live.wav"}) {
            new File(files, name).createNewFile();
        }
        final AudioHttpServer server = AudioHttpServer.startFromSetting(files, "live.wav");
        try {
            final Intent expanded = answer(expandRequest());
            assertEquals(M + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            final Playlist playlist = Audio76535_PlaylistManager.getCurrentPlaylist();
            // The arrays hold five entries and one of them is a feed: it is replaced by its two
            // episodes, so 4 + 2 = 6 items, with episode2.wav last at index 5.
            assertEquals("four tracks and the feed's two episodes", 6, playlist.size());
            assertEquals("episode2.wav", playlist.getItem(5).title);
            // SAVE_AFTER_EXPANDING brings a second broadcast after EXPANDED. This test's listener
            // starts empty, so the save reply is entry 1.
            host.waitFor(() -> broadcasts.size() == 2);
            assertEquals(M + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
            assertEquals(PlaylistStatus.SAVED, Audio76535_PlaylistManager.getStatus(app));
            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.open(app, FILE);
            assertTrue(loader.read(app).matches(playlist));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeedAndTheOneQueuedBehindIt() throws IOException {
        // a feed server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(AudioHttpServer.DEFAULT_PORT, 5, InetAddress.getLoopbackAddress())) {
            // The silent socket takes the connection but never replies, so the first expansion
            // stays busy. Waiting for isExpanding makes sure it is running before the second
            // request is queued behind it.
            app.startService(expandRequest());
            host.waitFor(() -> Audio76535_PlaylistManager.isExpanding(app));
            app.startService(expandRequest());
            final Intent cancelled = answer(request("CANCEL"));
            assertEquals(M + "broadcast.ERROR", cancelled.getAction());
            assertEquals("CANCELLED_EXPANDING", status(cancelled));
            // the expansion queued behind it answers once too, and nothing more comes
            host.waitFor(() -> host.service(Audio76535_PlaylistManager.class) == null);
            host.run();
            assertEquals(2, broadcasts.size());
            assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
        }
    }

    @Test
    public void saveWritesTheCurrentListAndFailsWithoutOne() throws IOException {
        final Playlist playlist = list("Audio76535/playlist_5", 3);
        Audio76535_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(M + "broadcast.PLAYLIST_SAVED", answer(request("SAVE")).getAction());
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, FILE);
        assertTrue(loader.read(app).matches(playlist));

        // With no current list, SAVE has nothing to write and answers ERROR_SAVING.
        Audio76535_PlaylistManager.setCurrentPlaylist(null);
        final Intent error = answer(request("SAVE"));
        assertEquals(M + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void everyManagerAnswersALoad() throws Exception {
        // Twelve pages, each with its own manager class, action namespace and file name.
        final String[] pages = {"73336", "76526", "76529", "76531", "76533", "76535", "76536", "76537", "76538",
            "76539", "76541", "76542"};
        for (String page : pages) {
            final String prefix = P + "Audio" + page + ".PlaylistManager.";
            // A fresh listener per page, for LOADED only, so the wait ends on this page's reply
            // rather than an earlier one.
            final List<Intent> loaded = host.listen(prefix + "broadcast.PLAYLIST_LOADED");
            final Playlist saved = list("Audio" + page + "/list", 2);
            new Playlist.PlaylistLoader(saved).save(app, "Audio" + page + ".json");
            app.startService(new Intent(prefix + "action.LOAD", null, app,
                    Class.forName(P + "Audio" + page + "_PlaylistManager"))
                    .putExtra(EXTRA + "FILENAME", "Audio" + page + ".json"));
            host.waitFor(() -> !loaded.isEmpty());
            // The page id is the failure message, so a failing manager is named in the report.
            assertEquals(page, Collections.singletonList(saved.id),
                    Collections.singletonList(loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID")));
        }
    }
}
