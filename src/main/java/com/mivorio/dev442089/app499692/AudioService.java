/*
 * Drives a single MediaPlayer for whichever Playlist it holds. onStartCommand maps the control
 * actions to onPlay, pause, stop and the playlist's previous/next moves. play builds a new player
 * per track, whose prepared, completion and error callbacks lead to resume, the next track or
 * fail. Every state change goes through setState, which copies it into playlist.playerState and
 * broadcasts it; while Playing, the handler broadcasts the position each second. A PLAY for a list
 * not yet held fires the request's load PendingIntent, and the static onPlaylistLoaded completes
 * it.
 */
package com.mivorio.dev442089.app499692;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of one Playlist with MediaPlayer, in the foreground while playing. Started for
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions and bound by the pages; it tells them what it
 * does with local broadcasts and keeps its playlist's player state and current index current.
 */
public class AudioService extends Service {

    /** Sent by name(); the mixed case is part of the protocol. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name starts with P, the app's package prefix.
     */
    private static final String P = "com.mivorio.dev442089.app499692.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** A ms offset for the next start; the pages write 0. */
    public int startPosition;

    /**
     * Bound to the main looper, so the position loop and the posted playlist hooks run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Starts Stopped and is changed only through setState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True from onPrepared until release; position, duration, seek and start are used only while
     * it holds.
     */
    private boolean prepared;
    /**
     * Set by setDataSource only when a non-asset, non-file item is played from its uri rather than
     * the cache.
     */
    private boolean streaming;
    /**
     * When on, play resumes an item at lastPosition if it is the same item release last recorded.
     */
    private boolean autoResume;
    private AudioItem lastItem;
    private int lastPosition;
    /**
     * A start without the extra keeps the previous value, and every state broadcast carries it.
     */
    private int playerType;

    /** A PLAY waiting for its playlist to be loaded: the list's id, the index and the title. */
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;

    /**
     * Reschedules itself only while Playing, so a pause or stop ends the loop at the next tick.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static playlist hooks can reach the running service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // release records the last position; emptying the handler then keeps posted updates and
        // hooks from running on the destroyed service.
        release();
        handler.removeCallbacksAndMessages(null);
        // Cleared only if still this instance, so an older service's destroy does not clear a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent == null) ? null : intent.getAction();
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP is the only action that also ends the service.
            stop();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS always replays the current index after previous(), while NEXT starts a
                // track only when next(MANUAL) returns true.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        // -1 when absent, which later means the current index.
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // A request naming a list other than the held one asks for it to be loaded; the index and
        // title wait for onPlaylistLoaded.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            final PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                waitingPlaylistId = playlistId;
                waitingIndex = index;
                waitingTitle = intent.getStringExtra(P + "extra.TITLE");
                try {
                    loadIntent.send();
                    return;
                } catch (PendingIntent.CanceledException e) {
                    waitingPlaylistId = null;
                }
            }
        }
        // Also reached when another list was named but no load intent came with it; the held list
        // is then used.
        if ((playlist == null) || (playlist.size() == 0)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: no index with current index -1 gives track 0; index 4 stays 4.
        final int track = (index >= 0) ? index : Math.max(playlist.getCurrentIndex(), 0);
        // Asking again for the loaded, non-stopped track only resumes a pause, so Preparing or
        // Playing is not restarted.
        if (playlist.isCurrentIndex(track) && AudioItem.areSame(currentItem, playlist.getItem(track))
                && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(track);
    }

    /** Starts playing a display index of the playlist from the start (or the start position). */
    private void play(int index) {
        // A null item from getItem leaves the current playback untouched.
        final AudioItem item = (playlist == null) ? null : playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Computed before release, which overwrites lastItem and lastPosition with the track being
        // left. Example: with autoResume on, A stopped at 30000 ms and then played again starts at
        // 30000.
        final int resumeAt = (autoResume && AudioItem.areSame(item, lastItem)) ? lastPosition : startPosition;
        release();
        // startPosition applies to one start only.
        startPosition = 0;
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        final MediaPlayer mp = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                // A callback from a player that a later play has already replaced is ignored, and
                // the same check guards completion and error.
                if (preparedPlayer != player) {
                    return;
                }
                prepared = true;
                // A resume point of 0 or less starts at the beginning.
                if (resumeAt > 0) {
                    preparedPlayer.seekTo(resumeAt);
                }
                resume();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                // At the end of a track the playlist decides whether to advance; if it does not,
                // playback stops and leaves the foreground.
                if ((completed == player) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                    play(playlist.getCurrentIndex());
                } else if (completed == player) {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                if (failed == player) {
                    fail(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ", " + extra + ")");
                }
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // The track and the Preparing state are broadcast before preparing, so the pages update
        // even if setDataSource fails right after.
        broadcastTrack(index);
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        try {
            setDataSource(mp, item);
            // prepareAsync returns at once; onPrepared later seeks and starts playback.
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure here, a missing asset included, releases the player and reports the
            // exception's message.
            fail(e.getMessage() != null ? e.getMessage() : getString(R.string.error_unable_to_start_audio_service));
        }
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // Reset for each item, so only the branch that plays a uri directly leaves it true.
        streaming = false;
        switch (item.type) {
            case ASSET: {
                final String folder = playlist.assetFolder;
                // Example: folder music and uri a.mp3 give music/a.mp3; with no folder, the uri is
                // used as it is.
                final String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                break;
            }
            case FILE:
                mp.setDataSource(item.uri);
                break;
            // REMOTE, STREAM and FEED reach this branch. Only REMOTE may play from the cache, and
            // only when the index marks it cached and the file still exists.
            default: {
                // Only the index registered under audio_cache.dat is consulted.
                final AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                if ((item.type == AudioItem.TrackType.REMOTE) && (cache != null) && cache.isCached(item.uri)
                        && new File(cache.getPath(item.uri)).exists()) {
                    mp.setDataSource(cache.getPath(item.uri));
                } else {
                    streaming = true;
                    mp.setDataSource(item.uri);
                }
                break;
            }
        }
    }

    private void resume() {
        // Without a prepared player this does nothing, so a resume while Preparing waits for
        // onPrepared.
        if ((player != null) && prepared) {
            player.start();
            setState(PlaybackState.Playing);
            // Called on every resume, which keeps the service in the foreground while playing and
            // refreshes the notification text.
            startForeground(R.id.audio_playback_notification, buildNotification());
            // Removing before posting keeps a single position loop running.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    private void pause() {
        if ((player != null) && prepared && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
            // One last position is sent, since the loop stops once the state leaves Playing.
            broadcastPosition();
        }
    }

    /** Stops and releases the player and leaves the foreground. */
    private void stop() {
        release();
        // true also removes the notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void fail(String message) {
        // Like stop, but it reports the message instead of the now-playing text.
        release();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private void release() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            // Only a prepared player has a position worth remembering.
            if (prepared) {
                lastItem = currentItem;
                lastPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
        currentItem = null;
    }

    private android.app.Notification buildNotification() {
        Intent open = null;
        // A tap opens the playlist's activity when one is named; otherwise the notification has no
        // tap action.
        if ((playlist != null) && (playlist.activityClassName != null)) {
            open = new Intent().setClassName(this, playlist.activityClassName);
        }
        final ChannelNotificationBuilder builder = new ChannelNotificationBuilder(this, CHANNEL_ID);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (open != null) {
            open.putExtra("fromNotification", true);
            open.putExtra("AutoPlayTrack", -1);
            // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses an
            // instance already on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an earlier matching
            // PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copying the state into the playlist lets holders of the Playlist read it without the
            // service.
            playlist.playerState = newState;
        }
        final Intent intent = broadcast("broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        final Intent intent = new Intent(P + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastNowPlaying() {
        broadcastManager.sendBroadcast(broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastPosition() {
        broadcastManager.sendBroadcast(broadcast("broadcast.POSITION_CHANGED")
                .putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
    }

    private void broadcastTrack(int index) {
        broadcastManager.sendBroadcast(broadcast("broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(broadcast("broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Setting a list with another id stops the playback of the old one. */
    public void setPlaylist(Playlist newPlaylist) {
        // A list for which isSameList holds replaces the held one without stopping, so a reloaded
        // copy of the playing list keeps playing.
        if ((playlist != null) && !playlist.isSameList(newPlaylist) && (state != PlaybackState.Stopped)) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The incoming list takes the service's current state.
            playlist.playerState = state;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The position in ms, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return ((player != null) && prepared) ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when nothing is prepared or it is unknown. */
    public int getDuration() {
        return ((player != null) && prepared) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        // False once stopped, even though the flag keeps its last value.
        return streaming && (state != PlaybackState.Stopped);
    }

    public void seekTo(int ms) {
        if ((player != null) && prepared) {
            player.seekTo(ms);
            // The requested ms is broadcast rather than read back, since the seek completes
            // asynchronously.
            broadcastManager.sendBroadcast(broadcast("broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    /** The title of the item being played, "" when none. */
    public String getNowPlayingText() {
        return ((currentItem == null) || (currentItem.title == null)) ? "" : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported and setRepeatMode does nothing.
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Called by the playlist managers, on their worker thread, after a LOAD: a PLAY waiting for
     * this list adopts it and plays the waiting index.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once; with no running service the event is dropped.
        final AudioService service = instance;
        if ((service == null) || (loaded == null)) {
            return;
        }
        // Posted to the main handler, so the waiting fields and play are touched on the main
        // thread rather than the caller's worker thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the list the PLAY is waiting for is adopted; any other load, or a load with
                // nothing waiting, is ignored.
                if ((service.waitingPlaylistId == null) || !service.waitingPlaylistId.equals(loaded.id)) {
                    return;
                }
                service.waitingPlaylistId = null;
                int index = service.waitingIndex;
                final AudioItem item = loaded.getItem(index);
                // If the waiting index no longer holds the requested title, the list is searched
                // by title and the last match wins. Example: the title at 2 and 5 picks 5, and no
                // match keeps the waiting index.
                if ((service.waitingTitle != null) && ((item == null) || !service.waitingTitle.equals(item.title))) {
                    for (int i = 0; i < loaded.size(); i++) {
                        if (service.waitingTitle.equals(loaded.getItem(i).title)) {
                            index = i;
                        }
                    }
                }
                service.setPlaylist(loaded);
                // An index that is still invalid falls back to the list's current index, or 0.
                service.play(loaded.isValidIndex(index) ? index : Math.max(loaded.getCurrentIndex(), 0));
            }
        });
    }

    /**
     * Called by the playlist managers after an EXPAND with the list as it was before: a list of
     * that id the service holds without playing it is dropped, so the page's next setPlaylist
     * wins. Playback is never interrupted.
     */
    public static void onPlaylistExpanded(final Playlist src) {
        final AudioService service = instance;
        if ((service == null) || (src == null)) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared directly rather than through setPlaylist, so no stop or state broadcast
                // is sent.
                if (src.isSameList(service.playlist) && (service.state == PlaybackState.Stopped)) {
                    service.playlist = null;
                }
            }
        });
    }
}
