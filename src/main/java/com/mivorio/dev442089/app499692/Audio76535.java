/*
 * Activity that shows a track playlist with player controls and hands playback to a bound
 * AudioService and downloads to a bound AudioCacheService. The playlist is either built straight
 * from resource arrays or, when expandable, loaded or expanded by the playlist manager service,
 * which replies by local broadcast. Each new list is pushed to the audio service so that the
 * service and the rows share one current index and player state. onStart binds both services and
 * registers three receivers, and onStop undoes all of that, so every service and broadcast
 * callback runs only between those two calls. Shuffle and repeat modes persist in shared
 * preferences and win over the values held by the playlist or the service. Track info, ringtone
 * setting and sharing run from the row context menu through dialogs, permission prompts and
 * background tasks.
 */
package com.mivorio.dev442089.app499692;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the player buttons plus the adapter's row click and row context-menu
 * callbacks. The fields below are shared by the lifecycle methods, both service connections, the
 * broadcast receivers and the background tasks. Everything but CacheSyncTask.doInBackground
 * touches them on the main thread.
 */
public class Audio76535 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Request code for the system screen that grants permission to change settings.
     * onActivityResult matches it so that a pending sound request can go on to the storage
     * permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // sound types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * The sound type values go to SetRingtoneService as its ringtone type extra, and
     * getSoundTypeName maps them to display names. Any other value makes getSoundTypeName throw.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // context menu groups
    private static final int MENU_RINGTONE_ID       = 1;
    /**
     * Menu group ids. The item id of each context menu entry holds the row position, so
     * onContextItemSelected reads the track from getItemId and the action from getGroupId. The
     * ringtone, notification and alarm group ids also serve as the runtime permission request
     * codes checked in onRequestPermissionsResult.
     */
    private static final int MENU_NOTIFICATION_ID   = 2;
    private static final int MENU_ALARM_ID          = 3;
    private static final int MENU_SHARE_ID          = 4;
    /**
     * Track info is handled before the group switch in onContextItemSelected, because it opens the
     * progress dialog rather than running an action at once.
     */
    private static final int MENU_TRACK_INFO_ID     = 6;
    /**
     * The cache, play, pause, stop, restart and remove groups are all handled in
     * onContextItemSelected. onCreateTrackContextMenu adds only the track info, sound and share
     * entries.
     */
    private static final int MENU_CACHE_PLAY_ID     = 11;
    private static final int MENU_CACHE_DOWNLOAD_ID = 12;
    private static final int MENU_CACHE_CANCEL_ID   = 13;
    private static final int MENU_PLAY_ID           = 14;
    private static final int MENU_PAUSE_ID          = 16;
    private static final int MENU_STOP_ID           = 17;
    private static final int MENU_RESTART_ID        = 18;
    private static final int MENU_CACHE_REMOVE_ID   = 19;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog id. Showing it makes onPrepareDialog start the lookup task, and the
     * task's callback replaces it with the DIALOG_TRACK_INFO dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean logEnabled = true;
    /**
     * Static, so one checker serves every instance. isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * The last text passed to setTrackTitle. It is kept even when no title view exists, saved
     * under "StatusText", and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Set in onCreate, before onStart uses it to register the receivers. Only broadcasts sent
     * inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // background theme color
    int themeColor = -1;
    /**
     * The background color received in onToolbarSwatchReady and painted onto the music controls
     * bar.
     */
    private int toolbarColor;

    // pending sound request
    private int requestCode = -1;
    /**
     * Together with requestCode, this holds one ringtone, notification or alarm request across the
     * rationale dialog, the system settings screen and the permission prompt. -1 in either field
     * means no request is pending, and each path resets both fields when it finishes or is
     * declined.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from the podcast preferences in each onStart.
     */
    private PlayerType type = PlayerType.STREAM;
    /**
     * One toast is reused, so each new message replaces the one already showing and they do not
     * queue up.
     */
    private Toast toast = null;

    // UI controls
    private int onColor = 0xDFFFFFFF;
    /**
     * Both colors start as the same opaque-white default until applyColors derives them from the
     * toolbar theme. onColor marks active icons and offColor marks inactive mode icons.
     */
    private int offColor = 0xDFFFFFFF;

    // playback service members
    private AudioService audioService;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. It stops onStart from issuing a
     * second bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;

    // playlist members
    private boolean playlistExpandable;
    /**
     * Assigned in onCreate from the layout. Many methods call recyclerView.getAdapter() without a
     * null check and rely on that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It may be replaced by the service's equal copy on connect, or by
     * the playlist manager's list when a load or expand finishes.
     */
    private Playlist playlist;

    // options flags
    private boolean ringtoneEnabled = true;
    /**
     * These option flags decide which context menu entries onCreateTrackContextMenu adds.
     * onContextItemSelected checks them again, so turning one off also blocks a selection that is
     * already on screen.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action is forced visible or removed in
     * onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;

    // blink the current time
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread. Task callbacks post dialog
     * changes through it.
     */
    private final Handler handler = new Handler();

    // the orientation set at creation time
    private int displayRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configChanging;
    /**
     * The track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * It is used once, either in onServiceConnected or in refreshList, and then reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both the list and the service are ready. onCreate clears it,
     * and refreshList and onServiceConnected clear it after use.
     */
    private boolean playOnConnect;

    // broadcasts
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while it is registered, between onStart and onStop.
     * onStart's null checks keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // player UI
    private SeekBar seekBar;
    /**
     * The seek bar and the time and title views are looked up lazily and cached. onStop drops the
     * seek bar and the title view so the next lookup finds the current views.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * playTrack and onStop set this to null. refreshPlaybackUi takes a null value to mean no title
     * has been shown yet and fills one in from the service.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheDownloader cacheSession;
    private CacheSyncTask cacheTask;
    /**
     * True only between the cache service connecting and onStop unbinding it, so onStart binds
     * only when this is false.
     */
    private boolean cacheBound;

    // track info
    private boolean refreshSpinning;
    /**
     * True when the list is expandable. onCreateOptionsMenu then keeps the Refresh item, and the
     * value survives recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the Refresh item. startRefreshAnimation uses that null
     * to postpone the spinner.
     */
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The vertical scroll of the track info description. It is saved while the dialog shows and
     * applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * pendingTask is the running lookup and pendingItem the item being looked up. pendingItem is
     * parcelled into the saved state, so a rotation restarts the lookup.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * The stream URL whose metadata lookup last returned nothing. It is written from task
     * callbacks and read from the main thread, hence volatile. The same URL is not queried again
     * until another one fails.
     */
    volatile String lastFailedUrl;

    /**
     * On connect this adopts the service, refreshes the controls, and matches playlists between
     * the activity and the service before any pending auto-play is run.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder holds a reference to the service, and get() may yield null. Every later
            // use in this method checks for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the service is paused on this same list, the current time starts blinking, as it
            // does when a Paused broadcast arrives.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds an equal non-empty list, its copy is adopted so the
                // rows show the service's current index and state. If the service has no list, or
                // an empty one, the activity's list is pushed to it. A different non-empty list in
                // the service is left as it is.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Keep the service's copy if it holds the same list
                    if (playlist.isSameList(servicePlaylist))
                    {
                        // Besides sharing the list, startPosition is set to 0 and auto-resume is
                        // turned off, so the next play starts each track from its beginning.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Pushing the list here is what lets a later play intent with a track index
                    // refer to rows of this activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launch intent takes priority over playOnConnect. Both are
                // cleared after one play, so a reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                }
                else if (playOnConnect)
                {
                    playTrack(0);
                    playOnConnect = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects its current cache file, merges the activity-specific
     * file into it, and then starts a row state sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // setCurrent is called before mergeAndDelete, so the merge goes into
            // "audio_cache.dat". Going by the method name, the activity file is deleted after the
            // merge.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio76535_cache.dat");
            // startCacheSync does nothing until the adapter exists. refreshList calls it again
            // once the list is shown.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // unbindService in onStop does not trigger this callback. It runs only when the
            // service connection is lost.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. The Blinker is started
     * on pause and stopped by stopBlinking, which forces the view back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // blinkVisible names the state the next tick will apply, so visibility alternates
                // on each call.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none. The seek bar then shows 0:00,
                    // and ProgressBar clamps the -1 progress to its minimum.
                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The runnable reposts itself only while the service is playing. The loop ends
                    // on its own at pause or stop, and refreshPlaybackUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio76535.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Get the formatted name of an event
     * @return The full event name
     */
    private static String getEventName()
    {
        // Lowercasing the constant gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio76535_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether the parent screen can be reached under the
        // "material" key.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent intent)
    {
        switch (req)
        {
            case REQUEST_WRITE_SETTINGS:
                // On return from the system settings screen, the permission is checked again. The
                // result code is ignored, so leaving the screen without a change counts the same
                // as a decline.
                if (canWriteSettings())
                {
                    // With the permission granted, a stored request moves on to the storage
                    // permission step. Without a stored request, nothing happens.
                    if ((requestCode != -1) && (pendingTrackIndex != -1))
                    {
                        setAsSoundWithPermission(requestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    // The request is dropped so a later grant elsewhere cannot act on a stale
                    // track index.
                    requestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // super is called for every request code, including REQUEST_WRITE_SETTINGS.
        super.onActivityResult(req, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();

            // Play pushes the current list to the service and starts it with the play action. The
            // intent carries the list's current index (0 when there is no list) and player type 0.
            // The service decides whether to start fresh or resume.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Setting the list before startService makes the index in the intent refer to
                    // the rows of this activity.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    // Start the service if not playing anything, or tell the service to start
                    // or resume playing something
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // When the list is null, the service is told to play index 0 of whatever list
                    // it holds.
                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    final String event = getEventName();
                    final String activity = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list, Previous goes to the service. Otherwise only
                // the local current index moves and the rows redraw, and no playback starts.
                if (isPlayingPlaylist())
                {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // Changing the current index only on the local list updates the row highlight.
                    // The service is not told until a play.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio76535.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Next mirrors Previous. The local move passes the MANUAL reason to Playlist.next.
                if (isPlayingPlaylist())
                {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio76535.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The shuffle button toggles between the two modes. Any mode other than SEQUENTIAL
                // switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    final String onMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, onMessage);
                }
                else
                {
                    final String offMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, offMessage);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF. Each step shows a toast naming the new mode.
                switch (repeatMode)
                {
                    case OFF:
                        final String oneMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, oneMessage);
                        break;

                    case ONE_TRACK:
                        final String allMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, allMessage);
                        break;

                    case ALL_TRACKS:
                        final String offMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, offMessage);
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // A negative position, such as the -1 RecyclerView gives for an unbound holder, is
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        final String event = getEventName();
        final String activity = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // The menu is built only for a valid row. Each entry stores the row position as its item
        // id so that onContextItemSelected can find the track again.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A missing item still gets the
                // sound and share entries under a generic header.
                menu.add(MENU_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the option flag. setSound checks
            // the radio again before sending the request.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(MENU_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(MENU_NOTIFICATION_ID, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(MENU_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(MENU_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position, so -1 means the item did not come from this
        // activity's track menu and goes to super.
        final int track = item.getItemId();
        if (track != -1)
        {
            final int id = item.getGroupId();
            // Track info stores the item and shows the progress dialog. onPrepareDialog for that
            // dialog starts the lookup, so the dialog must be shown after pendingItem is set.
            if (id == MENU_TRACK_INFO_ID)
            {
                if (playlist != null)
                {
                    final AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null)
                    {
                        // pendingItem also goes into the saved state, so a rotation while the
                        // dialog shows restarts the lookup.
                        pendingItem = trackItem;
                        // the dialog will spawn the background task
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            else
            {
                switch (id)
                {
                    // For each sound type, the write-settings permission comes first, then the
                    // storage permission inside setAsSoundWithPermission. The group id doubles as
                    // the request code for both steps.
                    case MENU_RINGTONE_ID:
                        if (ringtoneEnabled)
                        {
                            // Below Android 6 canWriteSettings always returns true, so this step
                            // goes straight to the storage permission.
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(id, track);
                            }
                            else
                            {
                                // The group id and track are stored before the rationale dialog,
                                // so onActivityResult can resume the request after the settings
                                // screen.
                                requestSettingsPermission(id, track);
                            }
                        }
                        break;

                    case MENU_NOTIFICATION_ID:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(id, track);
                            }
                            else
                            {
                                requestSettingsPermission(id, track);
                            }
                        }
                        break;

                    case MENU_ALARM_ID:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                setAsSoundWithPermission(id, track);
                            }
                            else
                            {
                                requestSettingsPermission(id, track);
                            }
                        }
                        break;

                    // Share builds the text from the chosen row's title, artist, album, year and
                    // shareable URL, and sends it through the chooser for ACTION_SEND with plain
                    // text.
                    case MENU_SHARE_ID:
                        if (shareEnabled)
                        {
                            Intent intent = null;

                            if (playlist != null)
                            {
                                final AudioItem audioItem = playlist.getItem(track);
                                if (audioItem != null)
                                {
                                    String text = getListeningText(audioItem);
                                    // An empty text falls back to the listening_to string
                                    // formatted with the app name.
                                    if (text.length() == 0)
                                    {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                        .show();
                            }

                            if (intent != null)
                            {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Cache-and-play applies only to a downloadable item that is not a live
                    // stream. It builds the play intent the cache service will fire when the
                    // download completes.
                    case MENU_CACHE_PLAY_ID:
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(track);
                            // Live streams have no fixed length to cache, so this entry and the
                            // download entry skip them.
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets its own generated request code.
                                // PendingIntents that differ only in extras would otherwise
                                // collapse into one and carry the older extras.
                                final int playRequestCode = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;
                                final Intent playIntent = new Intent("com.mivorio.dev442089.app499692.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX", track);
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio76535_PlaylistManager.getPrefix());
                                if ((title != null) && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TITLE", title);
                                }

                                // A second PendingIntent, which reloads the saved playlist file,
                                // travels inside the play intent. The service can then rebuild the
                                // list even if this activity has gone away by the time the
                                // download completes.
                                final Intent loadIntent = Audio76535_PlaylistManager.createLoadIntent(this,
                                        "Audio76535_playlist.json");
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // Flags 0 keep any existing PendingIntent with the same request
                                // code. The fresh code from IdGenerator avoids that match.
                                final PendingIntent playPendingIntent = PendingIntent.getService(this,
                                        playRequestCode, playIntent, 0);
                                if (playPendingIntent != null)
                                {
                                    // When bound, the cache service is called directly. Otherwise
                                    // a DOWNLOAD intent carrying the same URI and autoplay
                                    // PendingIntent starts it.
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else
                                    {
                                        // Starting the service by intent works without a binding.
                                        // The application context is used so the intent does not
                                        // hold this activity.
                                        final Intent downloadIntent = new Intent(
                                                "com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(downloadIntent);
                                    }

                                    final String event = getEventName();
                                    final String activity = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }

                    // Download-only mirrors cache-and-play, but with AUTOPLAY false and no play
                    // intent.
                    case MENU_CACHE_DOWNLOAD_ID:
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(track);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // When unbound, the DOWNLOAD intent starts the service. When
                                // bound, download() queues the item directly.
                                if (cacheService == null)
                                {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    case MENU_CACHE_CANCEL_ID:
                    {
                        // Cancelling needs a bound service. There is no intent fallback, so a
                        // cancel while unbound does nothing.
                        if ((playlist != null) && (cacheService != null))
                        {
                            final AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }

                    case MENU_PLAY_ID:
                    // Group 15 shares the play branch.
                    case 15:
                    {
                        playTrack(track);

                        final String event = getEventName();
                        final String activity = getActivityTitleForAnalytics();
                        break;
                    }

                    case MENU_PAUSE_ID:
                        // Pause and stop act only when the service holds this same list and the
                        // chosen row is its current track. A selection on any other row is
                        // ignored.
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case MENU_STOP_ID:
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case MENU_RESTART_ID:
                    {
                        // listChanged records whether a cached size was reset, which is the only
                        // time the rows redraw.
                        boolean listChanged = false;

                        if ((audioService != null) && (playlist != null))
                        {
                            // On the current track of this list, restart seeks the service to 0
                            // and also resets the cached size. For any other row only the cached
                            // size is reset, and only while the cache service is bound.
                            if (playlist.isSameList(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(track))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                {
                                    cacheService.setItemSize(playlist.getUrl(track), 0);
                                }

                                listChanged = true;
                            }
                            else if (cacheService != null)
                            {
                                // With the cache service unbound and the row not current, nothing
                                // changes and the rows are not redrawn.
                                cacheService.setItemSize(playlist.getUrl(track), 0);
                                listChanged = true;
                            }

                            // A redraw lets the rows show the reset cache size.
                            if (listChanged)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Remove mirrors download. It uses the bound service's deleteItem, or a DELETE
                    // intent when the service is unbound.
                    case MENU_CACHE_REMOVE_ID:
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null)
                            {
                                // When the service is unbound, the DELETE intent carries only the
                                // item URI.
                                if (cacheService == null)
                                {
                                    final Intent cacheIntent = new Intent(
                                            "com.mivorio.dev442089.app499692.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(cacheIntent);
                                }
                                else
                                {
                                    cacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                        break;
                    }

                    // An unknown group goes to super. Every known group returns true even when its
                    // guard skipped the action.
                    default:
                        return super.onContextItemSelected(item);
                }
            }

            // True tells the framework the selection was consumed. This includes the cases whose
            // preconditions failed silently.
            return true;
        }

        // Reached only for the -1 item id.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio76535_activity_title);

        // The controls are inflated from a ViewStub. -1 is View.NO_ID, so the inflated root keeps
        // whatever id its own layout gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated root id override, onToolbarSwatchReady can find the controls bar by
            // the id set in the controls layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached from an earlier lookup. They are looked up only when
        // null, and each gets a listener only if it exists in the layout.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The list must be set up before the playlist code below, because refreshList and
        // playTrack read recyclerView without checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so layout skips remeasuring it on
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor is resolved once. -1 means it has not been read yet.
        if (themeColor == -1)
        {
            themeColor = AppInfo.getThemeColor(this);
        }

        // gettingTrackInfo is true when the info dialog was showing or a lookup was pending. It
        // forces the saved playlist to be reloaded with maxAge 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored state is read before the playlist branch below, which depends on
            // showingTrackInfo and playlistExpandable.
            gettingTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means the progress dialog was up. The framework reshows it,
            // and onPrepareDialog restarts the lookup.
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. The index is used once the list and the service are
            // both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on each create, so only code later in this activity can ask for play-on-connect.
        playOnConnect = false;

        // If the playlist manager is not busy, this activity starts the work itself. Otherwise it
        // waits for the manager's broadcast and only restores flags and the spinner.
        if (!Audio76535_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(Audio76535.this, R.array.Audio76535_track_types,
                    R.array.Audio76535_track_files);

            // Check to see if playlist is expandable
            if (playlistExpandable)
            {
                // set these explicitly because we need the refresh menu item
                needRefreshAction = true;

                final long maxAge;
                // A maxAge of 0 is sent while track info is being restored. Otherwise a saved file
                // up to one day old is asked for. The manager applies the limit and answers with
                // LOADED or NOT_LOADED, and NOT_LOADED triggers an expand.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0L;
                }
                else
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The result arrives through PlaylistManagerReceiver, not as a return value.
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays. The
                // stored shuffle and repeat modes are applied, and the list is shown at once.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio76535/playlist_5";
                final Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio76535_track_files, R.array.Audio76535_track_titles,
                        R.array.Audio76535_track_descriptions, R.array.Audio76535_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // During a restore, the saved flags are kept. On a fresh create they are recomputed
            // from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        Audio76535.this, R.array.Audio76535_track_types, R.array.Audio76535_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner shows the work in progress. It stops on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            if (Audio76535_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the content ad layout, and onDelayedAdLoad loads it again.
        AdLoader.loadContentAd(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            // The rotation at creation is recorded only when a default display exists.
            displayRotation = d.getRotation();
        }

        // Adjust the color of the controls to match the theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // These are managed dialogs. Each is created once and reused until removeDialog discards
        // it, and onPrepareDialog runs on every showDialog.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // neither saved nor restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog stays up while the lookup runs. Backing out of
                // it cancels the task.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancel removes the dialog only when a task exists. Without one, the
                        // dialog is just dismissed and stays cached.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share action is forced onto the toolbar with its icon. Otherwise it is
        // removed from the inflated menu.
        if (shareMenuEnabled)
        {
            // Make sure the Share icon shows
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed starts now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshAnimation clears refreshSpinning once it can attach the action view.
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call is the base activity's own menu hook.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reload the ad banner
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled so its callback does not post dialog changes to a
        // destroyed activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
            {
                String toSend = "";
                // With a prepared service, the text uses the service's now-playing text, skipping
                // the no_track placeholder, plus a space and the current URI if it is shareable.
                // For example, text "Song" and a shareable URI give listening_to("Song") followed
                // by " " and the URI.
                if ((audioService != null) && audioService.isPrepared())
                {
                    // Include the currently playing song
                    String track = audioService.getNowPlayingText();
                    // An empty text or the no_track placeholder is not shared as a title.
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
                    {
                        toSend = getString(R.string.listening_to, track);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    // The URI is added even when there is no title text, and then stands alone.
                    if ((nowPlaying != null) && nowPlaying.hasShareableUrl())
                    {
                        if (toSend.length() > 0)
                        {
                            toSend += " ";
                        }

                        toSend += nowPlaying.uri;
                    }
                }
                else if (((playlist != null) && (playlist.getCurrentIndex() != -1)))
                {
                    // Without a prepared service, the text comes from the list's current row,
                    // provided a current index is set.
                    toSend = getListeningText(playlist.getCurrentItem());
                }

                // If nothing gave a text, the listening_to string is formatted with the app name.
                if (toSend.length() == 0)
                {
                    toSend = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The shuffle menu items apply the mode without a toast, because the toast text is
                // null. handled stays false, so super.onOptionsItemSelected also receives these
                // items.
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_single:
            {
                // The repeat items need a loaded list and report handled only when one exists.
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop:
            {
                // Stop is handled even without a service. The item is consumed either way.
                if (audioService != null)
                {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so the refreshed list can reopen
                // at the same row in refreshList.
                saveListPosition();
                expandPlaylist();

                final String event = getEventName();
                final String activity = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track toast.
                Toast.makeText(Audio76535.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row, the player state and the current track are saved each time
        // the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            // Each section of the info dialog is shown only when its text is non-empty. Its
            // heading, divider line and text are switched together, so an empty artist hides all
            // three.
            if (showingTrackInfo && (trackInfoView != null))
            {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are blanked by setTrackInfo, so these three sections stay
                // hidden for items filled through it.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View scHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (scHeader != null)
                    {
                        scHeader.setVisibility(View.VISIBLE);
                    }

                    if (scLine != null)
                    {
                        scLine.setVisibility(View.VISIBLE);
                    }

                    if (scText != null)
                    {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (scHeader != null)
                    {
                        scHeader.setVisibility(View.GONE);
                    }

                    if (scLine != null)
                    {
                        scLine.setVisibility(View.GONE);
                    }

                    if (scText != null)
                    {
                        scText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored in a posted runnable, because scrollTo before
                        // layout has no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // trackInfoScrollY is read when the runnable runs, so a value restored
                            // from saved state is applied.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The progress dialog picks the lookup by item kind: a stream metadata download for
            // live streams, an asset task for bundled assets, and a local file task for everything
            // else.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // For a live stream whose URL failed last time, the query is skipped and empty
                // info is shown at once.
                if (item.type.isLiveStream()) // stream
                {
                    // A null URI also counts as not different, so it goes to the empty-info
                    // branch.
                    if (isDifferentFromLastFailure(item.uri))
                    {
                        pendingItem = item;

                        // Error and no-info both route into onTrackInfoLoaded with a null result,
                        // so every failure takes the same path.
                        final TrackInfoTask.TrackObserver listener = new TrackInfoTask.TrackObserver()
                        {
                            @Override
                            public void onErrorLoading(AudioItem loaded)
                            {
                                onTrackInfoLoaded(loaded, null, false);
                            }

                            @Override
                            public void onNoInfoFound(AudioItem loaded)
                            {
                                onTrackInfoLoaded(loaded, null, false);
                            }

                            @Override
                            public void onTrackInfoLoaded(AudioItem loaded, TrackData result, boolean fromCache)
                            {
                                if (result != null)
                                {
                                    showTrackInfo(item, result);
                                }
                                else
                                {
                                    // A failure records the URL, clears the pending state and
                                    // closes the progress dialog without showing info. A retry of
                                    // that same URL will show empty info without a query.
                                    lastFailedUrl = item.uri;
                                    pendingTask = null;
                                    pendingItem = null;
                                    // Dialog changes are posted to the handler, because the
                                    // callback may come from the task's thread.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Storing the task lets a cancel of the progress dialog, or onDestroy,
                        // stop it.
                        final Downloader streamTask = new Downloader(listener);
                        pendingTask = streamTask;
                        // A null result records the URL, clears state and closes the dialog
                        // without showing info.
                        streamTask.execute(item.uri);
                    }
                    else
                    {
                        // showTrackInfo still opens the dialog with the item's title and
                        // description.
                        showTrackInfo(item, TrackData.empty());
                    }
                }
                else
                {
                    // Unlike the stream path, a null result here is replaced with empty data, so
                    // the info dialog always opens.
                    pendingItem = item;

                    final TrackInfoTask.TrackObserver listener = new TrackInfoTask.TrackObserver()
                    {
                        @Override
                        public void onErrorLoading(AudioItem loaded)
                        {
                            onTrackInfoLoaded(loaded, null, false);
                        }

                        @Override
                        public void onNoInfoFound(AudioItem loaded)
                        {
                            onTrackInfoLoaded(loaded, null, false);
                        }

                        @Override
                        public void onTrackInfoLoaded(AudioItem loaded, TrackData result, boolean fromCache)
                        {
                            // The pending state is cleared before showTrackInfo, which clears it
                            // again itself.
                            pendingTask = null;
                            pendingItem = null;

                            // A null result becomes TrackData.empty(), which setTrackInfo treats
                            // as no stream data.
                            if (result == null)
                            {
                                result = TrackData.empty();
                            }

                            showTrackInfo(item, result);
                        }
                    };

                    // Bundled assets are opened as file descriptors on the main thread and handed
                    // to AssetInfoTask. Other items are read by LocalInfoTask from their URI.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try
                        {
                            final String url = item.uri;
                            // The fallback folder name covers a lookup restored before the list is
                            // back. For example, folder "music" and URL "a.mp3" open
                            // "music/a.mp3".
                            final String assetDir = (playlist != null) ? playlist.assetFolder : "Audio76535/playlist_5";
                            // Assets are opened from the playlist's asset folder (its name while a
                            // restored lookup runs before the list is back) when it is set;
                            // otherwise the URL is the asset path.
                            final String path = ((assetDir != null) && !"".equals(assetDir))
                                    ? assetDir + "/" + url : url;

                            // openFd throws IOException for an asset it cannot open, such as a
                            // missing file.
                            assetTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // On an open failure, the dialog still shows the item's own title and
                            // description with empty data.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackData.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // A local file is read by URI on the task's thread.
                        final LocalInfoTask localTask = new LocalInfoTask(listener);
                        pendingTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example after a cancel, the stale progress dialog is
                // removed in a posted runnable, after showDialog has finished with it.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Only the submenu entry that matches the stored mode is checked. Checking alone
                // relies on the menu resource making the entries exclusive.
                int shuffleMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentShuffleItem = subMenu.findItem(shuffleMenuItemId);
                if (currentShuffleItem != null)
                {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so a mode not listed in the switch checks the Off entry.
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem currentRepeatItem = subMenu.findItem(repeatMenuItemId);
                if (currentRepeatItem != null)
                {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] grantResults)
    {
        int rt;
        switch (req)
        {
            case MENU_RINGTONE_ID:
                // The request code is the menu group id set in setAsSoundWithPermission. A grant
                // applies the matching sound type to the stored track index.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // The track comes from pendingTrackIndex, because the permission callback
                    // carries no track.
                    rt = pendingTrackIndex;
                    setSound(rt, SOUND_TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    rt = pendingTrackIndex;
                    setSound(rt, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    rt = pendingTrackIndex;
                    setSound(rt, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(req, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every result, whether granted, denied, or passed to
        // super.
        requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists refresh on restart. Depending on the manager's status, the list is
        // expanded again or the saved file is reloaded with a one-day limit, and any other status
        // leaves the list alone.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio76535_PlaylistManager.getStatus(this);
            // EXPANDED and SAVED are the only statuses acted on here.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returning from this call during a configuration change sets configChanging. onPause
        // clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is parcelled only when a lookup is running. Its presence is what
        // onCreate uses to restart the lookup.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view only while the dialog shows. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read fresh on each start from the podcast preferences.
        type = PodcastPreferences.getPlayerType(this);

        // Bind the playback service
        if (!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;

            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            final Intent startIntent = new Intent("com.mivorio.dev442089.app499692.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service beside it
        if (!cacheBound)
        {
            // The cache service is bound next to playback. Its connection callback selects the
            // cache file and starts a row sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receivers.
        // They will listen for each broadcast until unregistered.
        if (audioReceiver == null)
        {
            // The receiver takes the service's state, now-playing text, position, track and error
            // broadcasts. TRACK_CHANGED is in the filter but has no branch in
            // AudioServiceReceiver.
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev442089.app499692.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app499692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app499692.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app499692.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev442089.app499692.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // The playlist receiver registered below handles the results of loadPlaylist,
            // expandPlaylist and savePlaylistFile.
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev442089.app499692.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refresh the player controls and restart the progress update
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist file if it is expandable and the manager isn't busy with it
        if (playlistExpandable && !Audio76535_PlaylistManager.isSavingOrExpanding(this))
        {
            // The list is saved on each stop unless the manager is already saving or expanding it,
            // so a manager write is not overwritten.
            savePlaylistFile();
        }

        // The cache sync is cancelled before the cache service is unbound, because the task reads
        // activity.cacheService.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Only a bound cache connection is unbound.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A pending bind is undone too, so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            // A bind still in progress is also undone, so the next onStart binds from scratch.
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // After unregistering, a receiver's field is set to null so onStart registers a new one.
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the views of whatever layout is
        // current.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshSpinning, so the spinner does not come back on its own. A
        // running expand shows it again through onCreate or onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int id, int textColor)
    {
        // The value is used as a background color despite its name. -1 means no swatch, and the
        // colors are still reapplied with the given text color.
        if (id != -1)
        {
            toolbarColor = id;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // applyColors treats a textColor of -1 as a request to read the colors from the toolbar
        // theme.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current
     * track and player state if the service is playing the same list
     * @param newPlaylist the loaded Playlist
     */
    private void setPlaylistFromLoad(Playlist newPlaylist)
    {
        // With no service or no new list, nothing is handed over. If the service holds no list,
        // the new one is set directly.
        if ((audioService != null) && (newPlaylist != null))
        {
            // current is the service's list. Its current track is what needs to survive the swap.
            final Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkConsistency();
                // When the service's list does not match this activity's list and is not the same
                // list as the new one, the method returns. The service keeps playing its own list.
                if (!current.matches(this.playlist))
                {
                    // Otherwise the new list inherits the service's current track and player state
                    // before it replaces the service's copy.
                    if (!current.isSameList(newPlaylist))
                    {
                        return;
                    }

                    // The service's current index is kept only if the item at that index is the
                    // one the service is playing.
                    int index = current.getCurrentIndex();
                    // If the index is -1 or points at a different item, the playing item is
                    // searched in the new list, first as an item and then by URI. For example, a
                    // track at index 3 in the old list that sits at index 5 in the new one gives
                    // setCurrentIndex(5).
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem playing = audioService.getCurrentItem();
                        if (playing != null)
                        {
                            // The URI search finds the track when the expanded list built fresh
                            // objects for the same files.
                            index = newPlaylist.indexOf(playing);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 from the searches leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so rows and controls show the same playing or paused
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // startPosition is reset because the index may have moved within the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Update the UI with a new list
     */
    private void refreshList()
    {
        // Before onCreate has set up the RecyclerView there is nothing to show.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter, with this activity as both click and menu listener.
        // Later calls swap the list into the existing adapter so the scroll position is kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio76535.this, this,
                    playlist, R.layout.audio_list_row_audio76535));
        }
        else
        {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // After the list is set, the saved scroll position is restored and a cache state sync
        // starts.
        restoreListPosition();
        startCacheSync();

        // Auto-play needs both the list and the service. Otherwise the requests stay pending for
        // onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // If we launched with a track index, play it here
                final boolean sameList = playlist.isSameList(audioService.getPlaylist());

                // The track plays only when the service is stopped, or is paused on a different
                // list. A track already playing or paused on this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
                {
                    playTrack(autoPlayTrack);
                }

                // The requested index is consumed even when the guard skipped playback, so a later
                // refresh cannot trigger it.
                autoPlayTrack = -1;
            }
            else if (playOnConnect)
            {
                final boolean sameList = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (!sameList)))
                {
                    playTrack(0);
                }
            }

            // Cleared whenever the list and the service are both present.
            playOnConnect = false;
        }
    }

    /**
     * Bring the rows' cache states in line with the cache files and the player, once the list is
     * shown and the cache service connected
     */
    private void startCacheSync()
    {
        // The sync needs the cache service and the adapter. A running sync is cancelled so one
        // task at a time updates row states.
        if ((cacheService != null) && (recyclerView.getAdapter() != null))
        {
            // The previous task is cancelled but not awaited. Its onPostExecute skips the redraw
            // once cancelled.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Get the SharedPreferences for activity-specific elements
     * @return The SharedPreferences, or null on error
     */
    private SharedPreferences getAudioPreferences()
    {
        // A fixed, private preferences file holds the shuffle and repeat modes shared by this
        // activity's instances.
        final SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev442089.app499692.AudioActivity", Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Get the current repeat mode from stored preferences or existing values
     * @return The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored mode wins. loadRepeatMode defaults to OFF whenever preferences exist, so the
        // playlist and service fallbacks are reached only when getAudioPreferences returns null.
        Playlist.RepeatMode mode = loadRepeatMode();
        // A null mode falls back to the playlist, then the service, then OFF.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Get the current shuffle mode from stored preferences or existing values
     * @return The shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Get the last-saved repeat mode
     * @return The RepeatMode enum value, or null on error
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            final String repeatMode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            final String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Shuffle is stored under "PLAYLIST_MODE" with SEQUENTIAL as the default, and valueOf
            // throws on an unknown name.
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        return mode;
    }

    /**
     * Scroll the RecyclerView back to the setting stored in preferences
     */
    private void restoreListPosition()
    {
        // The per-activity preferences from getPreferences hold the list position. Position 0 is
        // used when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // scrollToPosition tolerates an index beyond a shorter list.
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the list's first completely-visible item's position
     * and the playlist's player state and current track
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, such as an empty list, NO_POSITION (-1) is saved as 0.
            int firstComplete = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstComplete == RecyclerView.NO_POSITION)
            {
                firstComplete = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstComplete);

                    if (playlist != null)
                    {
                        // The player state and current index are saved next to the scroll position
                        // whenever a list exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get a value indicating whether the audio service is playing
     * the current playlist
     *
     * @return <code>true</code> if we are playing the current
     * playlist, <code>false</code> if we are not
     */
    private boolean isPlayingPlaylist()
    {
        // True only when the service exists and holds a list equal to this activity's list. Many
        // UI updates and all broadcast handling depend on this.
        final boolean play = ((audioService != null) && (playlist != null) &&
                playlist.isSameList(audioService.getPlaylist()));

        return play;
    }

    /**
     * Checks whether the app may change system settings
     */
    private boolean canWriteSettings()
    {
        // From Android 6 the user must grant this in system settings. Earlier versions always
        // allow it.
        boolean can = false;

        // Android 6 and higher require the user to grant this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            can = Settings.System.canWrite(this);
        }
        else
        {
            can = true;
        }

        return can;
    }

    /**
     * Checks whether the device has a phone radio
     */
    private boolean hasPhone()
    {
        // When no TelephonyManager is available, the device is assumed to have a phone. Only
        // PHONE_TYPE_NONE turns the ringtone option off.
        boolean hasPhone = true;
        final TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Checks whether external storage is mounted
     */
    private static boolean isStorageMounted()
    {
        // setSound requires mounted external storage before it asks SetRingtoneService to write a
        // sound.
        final boolean mounted =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Start the options menu Refresh item's rotating progress
     */
    private void startRefreshAnimation()
    {
        // If the Refresh item does not exist yet, refreshSpinning remembers the request, and
        // onCreateOptionsMenu starts the spinner later. Once attached, the flag is cleared.
        boolean spin = true;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            // already started, so don't remember to start it later
            spin = false;
        }

        // refreshSpinning is also saved in the instance state, so a pending spinner survives
        // recreation.
        refreshSpinning = spin;
    }

    /**
     * Stop the options menu Refresh item's rotating progress
     */
    private void stopRefreshAnimation()
    {
        // Removing the action view brings back the item's icon. The flag is cleared either way, so
        // a spinner requested earlier is dropped.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshSpinning = false;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        // The mode is set on the activity's list, which is shuffled when the new mode is SHUFFLE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode even when it is a different list from this
        // activity's.
        Playlist shufflePlaylist = null;
        if (audioService != null)
        {
            shufflePlaylist = audioService.getPlaylist();
        }

        // Without a bound service or a service list, only the local list, the icon and the
        // preference change.
        if (shufflePlaylist != null)
        {
            shufflePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // Only reshuffle the service's list when it differs from ours
                    if (!shufflePlaylist.isIdenticalTo(playlist))
                    {
                        // When the service's list is identical to this activity's list, the
                        // shuffle just applied is not repeated. A second shuffle would reorder it
                        // again.
                        shufflePlaylist.shuffle();
                    }
                }
                else
                {
                    shufflePlaylist.shuffle();
                }
            }
        }

        // The icon, the stored preference and the toast follow, in that order. Menu callers pass
        // null and get no toast.
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The stored value makes this mode win in getShuffleMode over the list and service
                // values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Only non-empty text is shown.
        if (toastText != null)
        {
            if (toastText.length() > 0)
            {
                showToast(toastText);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Repeat goes through the service's setter, while the local list's field is set directly.
        // Neither depends on the two lists matching.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored under "REPEAT_MODE", which loadRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null)
        {
            if (toastText.length() > 0)
            {
                showToast(toastText);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the saved state and later
        // comparisons see the latest text.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Show a confirmation dialog with the given message text and OK and Cancel listeners
     * @param message The message text
     * @param listener The shared listener for both positive and negative button clicks
     * @param cancelListener The cancel listener to handle cancel operations
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons. The callers tell OK from Cancel through the which
        // argument.
        new AlertDialog.Builder(Audio76535.this).setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    private void showToast(String toastText)
    {
        if (toastText != null)
        {
            if (toastText.length() > 0)
            {
                // The toast is created once with empty text and then reused with new text each
                // time.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void setTotalTime(String time)
    {
        // The view is cached on first lookup. A layout without the view ignores the call.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Show the pause button while playing the current playlist, otherwise the play button
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this activity's own list. Exactly one of the
        // two buttons is visible whenever both exist.
        final boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Playback of a different list shows the play button, which restarts playback from this
        // list when pressed.
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ask the audio service to start playing the indexed item in the
     * current playlist
     *
     * @param index Index of the track to play
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The current index is set on the list even when the service is missing, so the row
            // highlight still moves.
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item comes from the adapter, so playTrack needs refreshList to have run first.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(index);
        }

        // Without an item or a service, nothing starts.
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the service if not playing anything, or tell the service to start
            // or resume playing something
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The service picks the track by index in the list set just above.
            startIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX", index);
            startService(startIntent);
            // The cached title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // An unbound service is bound with the same play intent, and onServiceConnected
            // refreshes the UI. A bound service refreshes at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Bring the seek bar, times, title and play/pause buttons in line with the audio service
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Only a service playing this list drives the controls. Any other state resets them to
            // the idle display below.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's maximum is the duration in the same units as getCurrentPosition,
                    // so progress maps directly to time.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when none is shown, or when it
                    // still reads no_track. A newer broadcast title is not overwritten.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none, and the display shows 0:00.
                    final int position = audioService.getCurrentPosition();
                    final String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    final int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // The once-a-second updater starts only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. Only changes made by the user seek, and
                // only while this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls report fromUser false and cause no seek.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                // Early return after the active-playback branch. The idle reset below runs only
                // when the service is not playing this list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The idle display disables seeking, zeroes both times, shows no_track, stops blinking
            // and redraws the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The redraw clears the playing and paused marks from the rows.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the effective modes: stored preference first, then list, then service.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking()
    {
        // Stopping the blinker could leave the time hidden on an off phase, so the view is forced
        // back to visible.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False for an unbound cache service or an empty name. Otherwise the file path comes from
        // the cache service and is checked on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private String getListeningText(AudioItem audioItem)
    {
        // The text is built as the title, then artist, album and year in parentheses, then the
        // shareable URL. For example, title "Song", artist "A" and year "1999" give "Song (A,
        // 1999)".
        String title = "";
        if (audioItem != null)
        {
            String name = audioItem.title;
            if ((name != null) && (name.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one detail exists. The details are
                // joined with ", " and skip any that are empty.
                if (useArtist || useAlbum || useYear)
                {
                    name += " (";

                    if (useArtist)
                    {
                        name += artist;
                        if (useAlbum)
                        {
                            name += ", " + album;
                        }

                        if (useYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (useAlbum)
                    {
                        name += album;
                        if (useYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (useYear)
                    {
                        name += year;
                    }

                    name += ")";
                }

                title = name;

                // The URL is appended after a space only when the item says it is shareable.
                if (audioItem.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }
            }
            else
            {
                // With no title, the URI alone is used. An item with neither leaves the text
                // empty.
                final String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                {
                    title = audioItem.uri;
                }
            }
        }

        // Every result, including the empty one, is wrapped in the listening_to format.
        title = getString(R.string.listening_to, title);

        return title;
    }

    private boolean isDifferentFromLastFailure(String url)
    {
        // A null URL counts as not different, so it never triggers a stream query.
        return (url != null) && !url.equals(lastFailedUrl);
    }

    private void applyColors(int iconColor)
    {
        // -1 asks for the icon color from the toolbar theme palette. If the theme attribute is
        // missing, onColor keeps its earlier value.
        if (iconColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemePalette(this, toolbarTheme));
                onColor = iconColor;
            }
        }
        else
        {
            onColor = iconColor;
        }

        // offColor starts equal to onColor and becomes the palette's inactive color when a toolbar
        // theme exists.
        offColor = onColor;

        // The theme attribute is read a second time, because the first read happens only in the -1
        // branch.
        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            offColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemePalette(this, toolbarTheme), onColor);
        }

        // Buttons and time texts use onColor. Shuffle and repeat start with offColor until their
        // update methods recolor them by mode.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView info = (TextView) findViewById(R.id.track_title);
        if (info != null)
        {
            info.setTextColor(onColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(onColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }

        // updateShuffleIcon and updateRepeatIcon later switch these to onColor for an active mode.
        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(onColor);
        }
    }

    private void requestSettingsPermission(int type, int track)
    {
        // The sound type and track are stored before the dialog, because both the settings result
        // and the dialog callbacks need them.
        this.requestCode = type;
        pendingTrackIndex = track;

        final String rationale = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK opens this package's page in the system's manage write settings screen. The
                // answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Negative, any other button and cancel all clear the pending request.
                        final Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settings.setData(Uri.parse("package:com.mivorio.dev442089.app499692"));
                        startActivityForResult(settings, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        requestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog any other way also clears the request.
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                requestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Set the track as a sound once storage permission is granted
     *
     * @param type MENU_RINGTONE_ID, MENU_NOTIFICATION_ID or MENU_ALARM_ID
     * @param track Index of the track
     */
    private void setAsSoundWithPermission(int type, int track)
    {
        // The request is stored first, because the rationale dialog and the permission callback
        // resume it from these fields.
        requestCode = type;
        pendingTrackIndex = track;

        // Writing a sound file needs storage permission. Once granted, the sound is set at once
        // and the pending request is cleared.
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final boolean granted = (ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED);
        if (!granted)
        {
            // If the system says to explain, the rationale dialog comes first, and OK starts the
            // request. Otherwise the request starts directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Explain first, then request the permission if the user agrees
                final String rationale = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String[] permissions = new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };
                                // requestCode is read when OK is clicked, so it must still hold
                                // the group id. A cancel in between resets it to -1.
                                ActivityCompat.requestPermissions(Audio76535.this, permissions, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(rationale, listener, cancelListener);
                return;
            }

            // The response arrives in onRequestPermissionsResult()
            final String[] permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // The group id is the request code, and onRequestPermissionsResult maps it back to a
            // sound type.
            ActivityCompat.requestPermissions(this, permissions, type);
            return;
        }

        // Group ids other than the three sound groups do nothing but still clear the pending
        // request.
        switch (type)
        {
            case MENU_RINGTONE_ID:
                setSound(track, SOUND_TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION_ID:
                setSound(track, SOUND_TYPE_NOTIFICATION);
                break;
            case MENU_ALARM_ID:
                setSound(track, SOUND_TYPE_ALARM);
                break;
        }

        // Reached only on the granted path. The other paths return early and leave the request
        // pending.
        requestCode = -1;
        pendingTrackIndex = -1;
    }

    private String getSoundTypeName(int type)
    {
        // Maps a sound type to its display name. An unknown type throws IllegalArgumentException
        // rather than falling back to ringtone.
        int resId = R.string.ringtone;
        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        final String name = getString(resId);
        return name;
    }

    /**
     * Set the sound to the selected track
     *
     * @param id SOUND_TYPE_RINGTONE, SOUND_TYPE_NOTIFICATION, or SOUND_TYPE_ALARM
     */
    private void setSound(int track, int id)
    {
        // External storage must be mounted, a list must exist and the index must be valid before
        // anything is sent. Each failure shows its own toast.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get toast.
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }

                if (item != null)
                {
                    // Live streams are refused with a toast naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        // Streams can't be set as sounds
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(id));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && (id == SOUND_TYPE_RINGTONE))
                    {
                        // A ringtone is refused on a device without a phone radio. Notification
                        // and alarm sounds are still allowed.
                        Toast.makeText(Audio76535.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist's asset folder for
                        // locating bundled files, and the sound type. Its result comes back as a
                        // broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(Audio76535.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_TYPE", id);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show an error if the media is not mounted for writing
            final String name = getSoundTypeName(id);
            // The message names the sound type that could not be set.
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist
     * @param maxAge the maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge)
    {
        // The load is asynchronous. The manager answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED when no usable file exists, and the receiver then expands.
        final Intent loadIntent = new Intent("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.action.LOAD",
                null, this, Audio76535_PlaylistManager.class);
        // The same file name is used by savePlaylistFile, expandPlaylist and the reload intent
        // built in onContextItemSelected.
        loadIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", "Audio76535_playlist.json");
        // The manager applies the age limit. onCreate sends 0 or one day, and onRestart sends one
        // day.
        loadIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ask the playlist manager to expand the playlist from the track resources
     */
    private void expandPlaylist()
    {
        // An empty playlist carrying the current modes and this class name is handed to the
        // manager through its static setter before the service starts. The manager fills it from
        // the four resource arrays.
        final Intent expandIntent = new Intent("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio76535_PlaylistManager.class);
        // The builder gets the same fixed name the resource-built list uses, so the list can be
        // identified after expansion.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio76535/playlist_5";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The list must be set before startService, because the manager reads it when handling the
        // EXPAND action.
        Audio76535_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio76535_track_files);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio76535_track_titles);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio76535_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio76535_track_types);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME",
                "Audio76535_playlist.json");
        // With this flag the manager saves after expanding. That is why the EXPANDED branch of the
        // receiver does not save the file.
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Save the playlist to the playlist file
     */
    private void savePlaylistFile()
    {
        // The save goes through the manager service, with the activity's list handed over through
        // the static setter.
        final Intent saveIntent = new Intent("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.action.SAVE",
                null, this, Audio76535_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", "Audio76535_playlist.json");
        // A null playlist is handed over as it is.
        Audio76535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Fill the track info fields from the item and any stream data
     */
    private void setTrackInfo(AudioItem item, TrackData data)
    {
        String stream;
        // TrackData.empty() is compared by reference. Empty data and null both fall to the
        // plain-title branch.
        if ((data != null) && (data != TrackData.empty()))
        {
            // The platform line separator joins the title and the stream title, and each line of
            // the stream block.
            final String separator = System.getProperty("line.separator");

            // A non-empty stream title goes below the item title after a blank line.
            if (data.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + separator + separator + data.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online, and 0 as offline.
            final int streamStatus = (data.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline;
            // The stream block has five lines: status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            stream = getString(streamStatus)
                    + separator + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))
                    + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners))
                    + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners))
                    + separator + getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            stream = "";
        }

        // The stream block fills the shoutcast section, which onPrepareDialog hides when it is
        // empty.
        trackInfoShoutcast = stream;
        // Artist, album and year are always blanked here, so the dialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replace the progress dialog with the track info dialog
     */
    void showTrackInfo(final AudioItem item, final TrackData data)
    {
        // The pending state is cleared at once, so a rotation before the posted runnable runs does
        // not restart the lookup.
        pendingTask = null;
        pendingItem = null;
        // The dialog swap is posted, because callers include task callbacks and posted failure
        // paths.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never overlap.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, data);
                    // A new result starts at the top rather than at a previously saved scroll.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastFailure(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        final ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            // SEQUENTIAL and any other mode reset the drawable and use offColor. SHUFFLE keeps the
            // current drawable and uses onColor.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    buttonView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // The drawable is not reset here, so it stays whatever the other branches last
                // set.
                case SHUFFLE:
                {
                    buttonView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    buttonView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // OFF and any other mode use the plain repeat icon with offColor. ONE_TRACK uses the
            // repeat-one icon with onColor.
            switch (mode)
            {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS uses the plain repeat icon and ends tinted with onColor, because the
                // later setColorFilter call replaces the earlier one.
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorAccent);
                    repeatIcon.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Syncs the cache state of each playlist item with the cache files and the player
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute. doInBackground reads the activity's playlist and services directly
         * from the worker thread.
         */
        Audio76535 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            // The list is read once for the null check, but the loop reads activity.playlist again
            // on each step.
            final Playlist list = activity.playlist;
            boolean changed = false;

            if ((list != null) && (activity.cacheService != null))
            {
                // checkFiles decides whether cache files on disk count. When it is false, every
                // downloaded flag is cleared as if the file were gone.
                final boolean checkFiles = CachePreferences.isCachingEnabled();
                final boolean resumeQueued = CachePreferences.isQueuedDownloadEnabled();

                // With the audio service present, row states are also matched to the player.
                // Without it, only the downloaded flags are checked.
                if (activity.audioService != null)
                {
                    // playing is true when the service plays this list. current is then its track.
                    // Otherwise it is an empty item that no row matches.
                    final boolean playing = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    final AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so a newer sync or onStop ends it
                    // early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        final AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null)
                        {
                            final String url = selected.uri;
                            // isCurrent decides which row gets the live player state.
                            final boolean isCurrent = selected.isSameAs(current);
                            // Only items known to the cache get the flag and state checks. The
                            // current-track update below runs for every row.
                            if (activity.cacheService.containsItem(url))
                            {
                                final CacheItem item = activity.cacheService.getCacheItem(url);
                                // A downloaded flag whose file is gone, or whose file checks are
                                // off, is cleared.
                                if (item.downloaded)
                                {
                                    // Clear the flag when the cached file is gone
                                    if (!(checkFiles && activity.cacheFileExists(item.fileName)))
                                    {
                                        // Each change sets changed, so onPostExecute knows to
                                        // redraw.
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item in DOWNLOADED state without the flag gets the flag
                                    // when its file exists. Otherwise its state drops to NONE.
                                    if (checkFiles && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = item.state;
                                // With queued downloads enabled, a QUEUED item is downloaded
                                // again, provided it is downloadable and not a live stream.
                                if (resumeQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (selected.isDownloadable() && !selected.type.isLiveStream())
                                    {
                                        activity.cacheService.download(selected.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!playing || !isCurrent))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // player's current track is set to STOPPED.
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Keep the current track's state in line with the player
                            if (playing && isCurrent)
                            {
                                // The current track gets STREAMING or PLAYING while the player is
                                // playing, and PAUSED while paused.
                                final CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // In any other player state the row is skipped and left
                                    // unchanged.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the downloaded flags are checked against the
                    // files.
                    final int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++)
                    {
                        final AudioItem selected = activity.playlist.getItem(i);
                        if (selected != null)
                        {
                            final String url = selected.uri;
                            if (activity.cacheService.containsItem(url))
                            {
                                final CacheItem item = activity.cacheService.getCacheItem(url);
                                // A flagged item whose file exists is left alone and does not
                                // count as a change.
                                if (item.downloaded)
                                {
                                    if (checkFiles && activity.cacheFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    // Items that are neither flagged nor in DOWNLOADED state are
                                    // skipped.
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (checkFiles && activity.cacheFileExists(item.fileName))
                                    {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a flag or a state was changed.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean result tells onPostExecute whether any row changed.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;
            // The rows redraw only for a sync that was not cancelled and changed something.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Applies the playlist manager's load, expand and error results on the main thread, while the
     * receiver is registered between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // PLAYLIST_SAVED needs no action, and unknown actions are ignored.
            final String action = intent.getAction();
            if ("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Save this here before sync'ing the playlists
                final boolean bound = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));

                // bound is computed before this activity's list is replaced, because afterwards
                // isSameList would compare against the new list.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                // The fresh list comes from the manager's static holder. The stored shuffle and
                // repeat modes are copied onto it.
                final Playlist freshPlaylist = Audio76535_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The list goes to the service first, so it keeps the current track. Then come
                    // the rows, the icons and a save of the file.
                    setPlaylistFromLoad(playlist);
                    refreshList();

                    updateModeIcons();

                    // Only the LOADED branch saves here. After an expand, the manager saves
                    // because of its SAVE_AFTER_EXPANDING flag.
                    savePlaylistFile();

                    // A service that had no list, or the same list, also gets the new object and a
                    // reset startPosition.
                    if (bound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this list makes the time blink again, as on connect.
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old file is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Save this here before sync'ing the playlists
                final boolean bound = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameList(playlist));

                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                final Playlist freshPlaylist = Audio76535_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Same order as the load branch, without saving the file or refreshing the
                    // playback UI.
                    setPlaylistFromLoad(playlist);
                    refreshList();

                    updateModeIcons();

                    if (bound)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.mivorio.dev442089.app499692.Audio76535.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR_EXPANDING status is acted on, and it stops the spinner. valueOf
                // throws for a status name it does not know.
                String status = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // A null status extra is ignored.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects the audio service's state, position, title and error broadcasts in the controls
     * while the service plays this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Just quit if not currently playing the current playlist
            if (!isPlayingPlaylist())
            {
                // Broadcasts about a different list are dropped, so another list's state never
                // reaches these controls.
                return;
            }

            if ("com.mivorio.dev442089.app499692.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name is parsed with valueOf. States without a case still redraw the
                // rows below.
                String state = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
                // Playing refreshes everything and restarts progress updates. Stopped and
                // Preparing zero the time. Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Playing:
                    {
                        // refreshPlaybackUi also starts the once-a-second updater while playing.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                    }
                    break;

                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // A meaningful title is blanked on stop. The no_track placeholder is left
                        // as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Paused:
                    {
                        // The play button returns, and the time blinks until playback resumes.
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;

                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the upcoming title and the pause button before
                            // playback starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // ignore the other states
                }

                // Each state change redraws the rows so their play, pause and stop marks match.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev442089.app499692.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0. A dropped seek bar ignores the update.
                    final int position = intent.getIntExtra("com.mivorio.dev442089.app499692.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev442089.app499692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // In Stopped state a real title is replaced by an empty one, unless the
                    // current text is no_track or null.
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        // Never show text in stopped state unless it has a meaningful value
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            // This keeps a stale title from showing after playback has stopped.
                            newText = "";
                        }
                    }
                }

                setTrackTitle(newText);
            }
            else if ("com.mivorio.dev442089.app499692.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title. A missing message is ignored.
                String errorMsg = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions. Neither
     * branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The two actions are told apart here, and both branches are empty.
            if ("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev442089.app499692.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
