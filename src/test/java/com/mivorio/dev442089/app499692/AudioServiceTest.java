/*
 * Robolectric tests that drive AudioService the way the pages do. Requests arrive as
 * started-service intents carrying a track index. The Host helper binds the service, runs the main
 * looper and records, in order, every local broadcast of the five listened actions. The shadow
 * MediaPlayer plays each source for five seconds, so moving the looper clock past that fires
 * completion. Checks read both the service getters and the recorded extras.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev442089.app499692.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        // the host gives MediaPlayer its media: five seconds each; the broken file fails while playing
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The 5000 is the five-second duration that elapse(5100) steps past in the completion
            // test.
            final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
            if (source.equals(DataSource.toDataSource("/music/broken.wav"))) {
                // The error is scheduled 100 ms into playback, so elapse(200) in
                // aMediaErrorReachesThePages reaches it, and -1004 is what that test looks for in
                // the message.
                info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
            }
            return info;
        });
        // The returned list keeps filling as broadcasts arrive, so later assertions see everything
        // sent since setUp.
        broadcasts = host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR");
        service = host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Titles are file names, e.g. /music/b.wav becomes b.wav, which getNowPlayingText then
     * returns; uris starting with http become remote items.
     */
    private static Playlist list(String id, String... uris) {
        final List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            items.add(new AudioItem(new File(uri).getName(), "", uri,
                    uri.startsWith("http") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.FILE));
        }
        return new Playlist(id, items);
    }

    /**
     * Index -1 goes with actions that name no track; host.run then lets the service handle the
     * start.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        host.run();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    /**
     * Advances the main looper clock so delayed callbacks, such as position updates and track
     * completion, run.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Extras are compared as text, so a track index 1 shows up as "1"; an action never sent gives
     * an empty list.
     */
    private List<String> sent(String name, String extra) {
        final List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + name)) {
                values.add(String.valueOf(intent.getExtras().get(P + extra)));
            }
        }
        return values;
    }

    @Test
    public void actionsDrivePlaybackAndTellThePages() {
        final Playlist playlist = list("list", "/music/a.wav", "/music/b.wav", "/music/c.wav");
        service.setPlaylist(playlist);
        play(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("b.wav", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(5000, service.getDuration());
        // Preparing is broadcast before Playing, and the first play sends exactly one track change
        // and one text change.
        assertEquals(List.of("Preparing", "Playing"), sent("broadcast.STATE_CHANGED", "extra.STATE"));
        assertEquals(List.of("1"), sent("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        assertEquals(List.of("b.wav"), sent("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));

        elapse(1000);
        assertTrue(sent("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION").contains("1000"));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Play with no index resumes the paused track; the single TRACK_CHANGED entry checked next
        // shows no new track was started.
        play(-1);
        assertTrue("the paused track resumes", service.isPlaying());
        assertEquals(List.of("1"), sent("broadcast.TRACK_CHANGED", "extra.TRACK_INDEX"));
        service.seekTo(200);
        // The seek position is reported through the looper, hence the idle before looking for 200.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent("broadcast.POSITION_CHANGED", "extra.SEEK_POSITION").contains("200"));

        send(service.getNextAction(), -1);
        assertEquals("c.wav", service.getCurrentItem().title);
        send(service.getNextAction(), -1);
        assertEquals("no next at the end", "c.wav", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        // Three steps back from c.wav end on a.wav, the first track.
        send(service.getPreviousAction(), -1);
        assertEquals("a.wav", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // Stopping clears the item, reports position -1 and takes the service out of the
        // foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        final Playlist playlist = list("list", "/music/a.wav", "/music/b.wav");
        service.setPlaylist(playlist);
        play(0);
        // 5100 ms passes the 5000 ms track, so completion moves on to the next track.
        elapse(5100);
        assertEquals("on to the next track", 1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        elapse(5100);
        // With the default repeat mode, completing the last track stops playback.
        assertTrue("the end of the list", service.isStopped());

        // Set directly on the playlist the service holds; setRepeatMode below changes it through
        // the service instead.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        elapse(5100);
        assertEquals("wraps", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        elapse(5100);
        // In ONE_TRACK mode completion replays index 0 rather than moving on.
        assertEquals("repeats", 0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void remoteTracksPlayFromTheCacheWhenItHoldsThem() throws IOException {
        final File cached = File.createTempFile("cached", ".wav");
        // Capacity 10 with no deletion listener; the entry is marked cached and given a real file
        // so the service can play it.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached("http://localhost/a.wav", true);
        map.setPath("http://localhost/a.wav", cached.getPath());
        // Registered under the name the service looks up; the finally block registers null so no
        // other test sees this map.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        try {
            service.setPlaylist(list("list", "http://localhost/a.wav", "http://localhost/b.wav"));
            play(0);
            assertTrue(service.isPlaying());
            // The cached item plays from its file, not as a stream, while b.wav, which is not
            // cached, streams.
            assertFalse(service.isStreaming());
            play(1);
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aPlayForAnotherListWaitsUntilItsManagerLoadsIt() throws IOException {
        // The id and file name tie the saved list to the Audio76535 playlist manager, whose load
        // intent goes into the request.
        final Playlist saved = list("Audio76535/playlist_5", "/music/a.wav", "/music/b.wav");
        new Playlist.PlaylistLoader(saved).save(app, "Audio76535_playlist.json");
        // A different current list makes the request name a list the service does not hold.
        service.setPlaylist(list("other", "/music/x.wav"));

        final Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.TITLE", "b.wav")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio76535_PlaylistManager.createLoadIntent(app, "Audio76535_playlist.json"), 0));
        app.startService(play);
        // Playback starts only once the manager has loaded the saved list on another thread, so
        // the test waits instead of running the looper once.
        host.waitFor(() -> service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("b.wav", service.getNowPlayingText());
    }

    @Test
    public void aMediaErrorReachesThePages() {
        service.setPlaylist(list("list", "/music/broken.wav"));
        play(0);
        // 200 ms passes the error scheduled at 100 ms.
        elapse(200);
        assertTrue(service.isStopped());
        // Exactly one ERROR broadcast, and its message includes the error extra.
        assertEquals(1, sent("broadcast.ERROR", "extra.ERROR_MESSAGE").size());
        assertTrue(sent("broadcast.ERROR", "extra.ERROR_MESSAGE").get(0).contains("-1004"));
    }
}
