/*
 * Unit tests of Playlist, AudioItem and the nested Builder, PlaylistLoader and PlaylistExpander
 * under Robolectric, using the application context for resources and private files. Most tests
 * build small lists with list(), move the current index with next, previous and setCurrentIndex,
 * and compare the results against the repeat and shuffle modes. The loader tests round-trip a list
 * through a private file and cover missing, malformed and cancelled cases. The expander test
 * serves a feed from a temporary folder with AudioHttpServer.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AudioHttpServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String id, int size) {
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("Track " + i, "", "t" + i + ".wav", AudioItem.TrackType.ASSET));
        }
        return new Playlist(id, items);
    }

    /** The play order from the current item on. */
    private static int[] playOrder(Playlist p) {
        // Records the current index, then takes size-1 MANUAL steps, each of which must succeed. A
        // sequential 8-item list started at 0 gives 0..7. The list must have a current index and
        // at least one item.
        final int[] seen = new int[p.size()];
        seen[0] = p.getCurrentIndex();
        for (int i = 1; i < p.size(); i++) {
            assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
            seen[i] = p.getCurrentIndex();
        }
        return seen;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        final Playlist p = list("a", 3);
        // The first next lands on index 0, so a new list starts before its first item.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals("no wrap backwards without ALL_TRACKS", 0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // In the default repeat mode, completing the last track ends the list: next returns false
        // and the index stays at 2.
        assertFalse("the end of the list", p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: forward from 2 to 0, and backward from 0 to 2.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only a COMPLETED track. A MANUAL next still moves on, from 1 to 2, and
        // an ERROR at the last index ends the list.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals("a completed track repeats", 2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next moves on", 2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceReason.ERROR));
    }

    @Test
    public void shuffleKeepsTheCurrentItemFirstAndOnlyCountsInShuffleMode() {
        final Playlist p = list("a", 8);
        p.setCurrentIndex(5);
        // The shuffle is taken in sequential mode, and the play order from 0 afterwards is still
        // 0..7, so the shuffled order only counts once shuffleMode is SHUFFLE.
        p.shuffle();
        p.setCurrentIndex(0);
        assertArrayEquals("sequential mode ignores the shuffle", new int[] {0, 1, 2, 3, 4, 5, 6, 7}, playOrder(p));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(5);
        // Shuffling from index 5 keeps 5 first. The seen array then checks that the eight indexes
        // form a permutation with no repeats.
        p.shuffle();
        final int[] order = playOrder(p);
        assertEquals(5, order[0]);
        final boolean[] seen = new boolean[8];
        for (int index : order) {
            assertFalse("each item once", seen[index]);
            seen[index] = true;
        }
        p.setCurrentIndex(order[3]);
        // previous walks the shuffled order backwards too, going from order[3] to order[2] rather
        // than to the numerically lower index.
        p.previous();
        assertEquals(order[2], p.getCurrentIndex());
    }

    @Test
    public void identityTests() {
        final Playlist a = list("a", 3);
        final Playlist same = list("a", 3);
        // isSameList looks at the id only: same id with one item is true, a different id is false.
        assertTrue(a.isSameList(list("a", 1)));
        assertFalse(a.isSameList(list("b", 3)));
        assertFalse(a.isSameList(null));
        // matches compares items: equal items match, a shorter list does not, and an object that
        // is not a Playlist never matches.
        assertTrue(a.matches(same));
        assertFalse("other items", a.matches(list("a", 2)));
        assertFalse(a.matches("a"));
        assertTrue(a.isIdenticalTo(same));
        same.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // isIdenticalTo also compares play order. A shuffle can reproduce the same order by
        // chance, so the loop reshuffles until the orders differ.
        do {
            same.shuffle();
        } while (a.isIdenticalTo(same));
        assertTrue(a.matches(same));
        assertFalse("another play order", a.isIdenticalTo(same));

        assertTrue(a.getItem(0).isSameAs(same.getItem(0)));
        // Two empty items never count as the same, while two nulls do; an item against null does
        // not.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(a.getItem(0), null));
    }

    @Test
    public void outOfRangeIndexesAreRefused() {
        final Playlist p = list("a", 2);
        p.setCurrentIndex(1);
        // Indexes 2 and -1 fall outside a 2-item list and are ignored, so the index stays at 1;
        // lookups with such indexes give null or false.
        p.setCurrentIndex(2);
        p.setCurrentIndex(-1);
        assertEquals(1, p.getCurrentIndex());
        assertNull(p.getItem(2));
        assertNull(p.getUrl(-1));
        assertFalse(p.isCurrentIndex(-1));
        // indexOfUri matches the item's uri and gives -1 when nothing matches.
        assertEquals(-1, p.indexOfUri("missing.wav"));
        assertEquals(1, p.indexOfUri("t1.wav"));
        assertEquals(-1, p.indexOf(AudioItem.empty()));
    }

    @Test
    public void trackTypesAndExpandableArrays() {
        // A type name wins when it is recognised. An empty name with an https uri gives REMOTE,
        // and an unknown name with a plain file name falls back to ASSET.
        assertEquals(AudioItem.TrackType.FEED, AudioItem.TrackType.parse("Feed", "x"));
        assertEquals(AudioItem.TrackType.REMOTE, AudioItem.TrackType.parse("", "https://host/a.mp3"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("unknown", "a.mp3"));
        assertTrue(new AudioItem("", "", "http://h/s", AudioItem.TrackType.STREAM).isDownloadable());
        assertFalse(new AudioItem("", "", "/sdcard/a.mp3", AudioItem.TrackType.FILE).hasShareableUrl());
        // The 76535 arrays can be expanded (the manager test shows one feed in them); the 76533
        // arrays cannot.
        assertTrue(Playlist.isExpandable(context, R.array.Audio76535_track_types, R.array.Audio76535_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio76533_track_types, R.array.Audio76533_track_files));
    }

    @Test
    public void builderMakesOneItemPerResourceEntry() {
        final Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio76535/playlist_5";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The four arrays line up by index; five entries make five items. The builder's name
        // becomes assetFolder, and the built list starts with no current item (-1).
        final Playlist p = builder.fromResources(context, R.array.Audio76535_track_files,
                R.array.Audio76535_track_titles, R.array.Audio76535_track_descriptions,
                R.array.Audio76535_track_types).build();
        assertEquals(5, p.size());
        assertEquals("Audio76535/playlist_5", p.assetFolder);
        assertEquals("Rain", p.getItem(1).title);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(3).type);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void loaderRoundTrip() throws IOException {
        final Playlist p = list("page/list", 3);
        // Shuffle order, current index and a changed artist are set before saving, so the round
        // trip covers state beyond the items themselves.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        p.shuffle();
        p.getItem(1).artist = "Artist";
        final Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(p);
        writer.save(context, "list.json");
        assertFalse(writer.isFailed());

        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, "list.json");
        final Playlist back = reader.read(context);
        assertTrue(back.isIdenticalTo(p));
        assertEquals(2, back.getCurrentIndex());
        assertEquals("Artist", back.getItem(1).artist);
        // The reader takes its timestamp from the file, so it equals the writer's. No
        // list.json.tmp may remain after saving.
        assertEquals(writer.timestamp, reader.timestamp);
        assertFalse(new File(context.getFilesDir(), "list.json.tmp").exists());
    }

    @Test
    public void loaderReportsMissingMalformedAndCancelledFiles() throws IOException {
        try {
            // A missing file raises FileNotFoundException, kept apart from other IO errors.
            new Playlist.PlaylistLoader().open(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager turns this into NOT_FOUND
        }
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // A playlist object holding only an id is rejected with a plain IOException, and the
            // loader is marked failed.
            out.write("{\"format\":1,\"playlist\":{\"id\":\"x\"}}".getBytes("UTF-8"));
        }
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
        final Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader(list("a", 1));
        // A loader already in CANCELLED state refuses to save: save throws and no file is created.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        try {
            cancelled.save(context, "cancelled.json");
            fail();
        } catch (IOException expected) {
            assertFalse(context.getFileStreamPath("cancelled.json").exists());
        }
    }

    @Test
    public void expanderTurnsAFeedIntoItsEpisodesAndSkipsAnUnreachableOne() throws IOException {
        final File files = folder.newFolder();
        for (String name : new String[] {"one.wav", "two.wav", "live.wav", "notes.html"}) {
            new File(files, name).createNewFile();
        }
        final AudioHttpServer server = new AudioHttpServer(files, "live.wav", 0);
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p/l", "Title");
            // Three entries: an asset kept as is, a feed on the local server, and a feed on
            // unreachable port 1. The served feed turns into its two episodes and the unreachable
            // one is skipped, so 1 + 2 + 0 = 3 items; live.wav and notes.html do not appear.
            final Playlist p = expander.expand(
                    new String[] {"bells.wav", server.baseUrl() + "/feed.xml", "http://localhost:1/feed.xml"},
                    new String[] {"Bells", "Feed", "Gone"}, new String[] {"", "", ""},
                    new String[] {"asset", "feed", "feed"}).build();
            assertEquals(3, p.size());
            assertEquals("Bells", p.getItem(0).title);
            assertEquals("one.wav", p.getItem(1).title);
            // An episode points at the server's /files/ path as a REMOTE track; artist, album and
            // year come from the feed.
            assertEquals(server.baseUrl() + "/files/two.wav", p.getItem(2).uri);
            assertEquals(AudioItem.TrackType.REMOTE, p.getItem(2).type);
            assertEquals("Stand-in", p.getItem(2).artist);
            assertEquals("Stand-in podcast", p.getItem(2).album);
            assertEquals("2026", p.getItem(2).year);
            assertEquals("p/l", p.assetFolder);
            // The expander keeps the feed's author and is no longer running once expand has
            // returned.
            assertEquals("Stand-in", expander.author);
            assertFalse(expander.isRunning());

            final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("p/l", "Title");
            // A cancel before expand makes build() return null and leaves the expander marked
            // cancelled.
            cancelled.cancel();
            assertNull(cancelled.expand(new String[] {server.baseUrl() + "/feed.xml"}, new String[] {""},
                    new String[] {""}, new String[] {"feed"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }
}
