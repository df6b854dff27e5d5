/*
 * Shows an audio playlist screen. The list comes either from resource arrays or from
 * Audio76538_PlaylistManager, which loads, expands and saves "Audio76538_playlist.json"; playback
 * runs in a bound AudioService and downloads in a bound AudioCacheService. Commands go out as
 * startService intents, and results come back as local broadcasts to the inner receivers, which
 * swap the playlist field, update the player bar and redraw the rows. onStart binds both services
 * and registers the receivers, onStop undoes that, so audioService and audioCacheService are
 * checked for null before use. Row context menus carry the action in the group id and the row
 * position in the item id.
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
import android.media.RingtoneManager;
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
 * Listens to the player bar buttons through onClick, and to row taps and row context menus through
 * the PlaylistAdapter callbacks. refreshList therefore passes this activity to the adapter for
 * both listener roles.
 */
public class Audio76538 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * One static helper is shared by every instance; isParentReachable asks it whether the parent
     * screen named by "material" can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 marks the colour as not yet read. onCreate fills it from AppInfo once, and both share
     * paths pass it to AppInfo.getAppName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission answer. The type is 1 for ringtone, 2 for
     * notification and 3 for alarm; the track is the row position; -1 in either means nothing is
     * pending. Both are set before a dialog or system screen opens and cleared on every outcome,
     * because the answer arrives later in onRequestPermissionsResult or onActivityResult.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, with its text replaced on each call.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their on state. The start value is replaced by applyToolbarColors
     * during onCreate, and again when a toolbar swatch arrives.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from activeColor in
     * applyToolbarColors.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Background colour of the player bar, taken from the vibrant swatch colour in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt binds again
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * True while the cache service is connected. onStart binds only when it is false, and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound = false;
    /**
     * True from a bindService call on the playback connection until onStop, so onStart does not
     * issue a second bind while the first has not connected yet. onStop unbinds when either this
     * or serviceBound is set.
     */
    private boolean bindPending = false;

    /**
     * The list shown in the rows. The playlist manager receiver and the playback connection may
     * replace the instance, so code that uses it across several calls reads it into a local first.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to tell a real title from the idle one.
     */
    private String statusText;

    /**
     * Feature switches for the context menu and the options menu; each gates both the menu entry
     * and the handler for that entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Toggled by titleBlinker on each tick. It gives the visibility for the next tick, so the
     * current time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Whether Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * When true, the list goes through the manager and its JSON file and is saved in onStop; when
     * false, onCreate builds it straight from the arrays. Saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 starts as soon as both the list and the playback service are ready;
     * refreshList and the playback connection clear it after acting on it.
     */
    private boolean playFirstPending;

    /**
     * Created on the UI thread, so runnables posted from info task callbacks run there and may
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Row to play once the list and the service are both ready, read from the launching intent's
     * "AutoPlayTrack" extra; -1 means none. Whichever of refreshList and the playback connection
     * acts on it sets it back to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * The refresh action in the options menu, or null when the menu has none or has not been
     * created yet; the spinner methods draw on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show the
     * spinner later; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. It is set for expandable lists only and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be shown. onPrepareDialog fills the dialog only
     * in this state, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info text. It is saved from the live dialog view in
     * onSaveInstanceState and applied after the dialog is filled.
     */
    int trackInfoScrollY;

    /**
     * Texts of the track info dialog. They are saved in onSaveInstanceState and read back in
     * onCreate, so a dialog rebuilt after recreation shows the same contents; an empty or null
     * value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and searched for its
     * fields in onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so the fetch can start again after recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info fetch gave no data; isDifferentFromLastFailure uses
     * it to skip a new fetch for the same stream. The field is volatile, so a write from a task
     * callback on any thread is seen by the next read.
     */
    volatile String lastFailedUri;
    /**
     * Registered in onStart and unregistered in onStop; null means it is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio76538_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getSetRingtoneLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Builds the share text for one item. It takes the title, then whichever of artist, album and
     * year are non-empty, joined by ", " inside parentheses, then the uri when the item
     * hasShareableUrl. With no title, the uri alone is used. For title "Song", artist "A", no
     * album and year "1999" the text is "Song (A, 1999)". The result always passes through the
     * listening_to format string, with an empty argument when item is null or has neither title
     * nor uri.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String value = item.title;
            if (value != null && value.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    value = value + " (";
                    if (hasArtist) {
                        value = value + artist;
                        if (hasAlbum) {
                            value = value + ", " + album;
                        }

                        if (hasYear) {
                            value = value + ", " + year;
                        }
                    } else if (hasAlbum) {
                        value = value + album;
                        if (hasYear) {
                            value = value + ", " + year;
                        }
                    } else if (hasYear) {
                        value = value + year;
                    }

                    value = value + ")";
                }

                if (item.hasShareableUrl()) {
                    if (value.length() > 0) {
                        value = value + " ";
                    }

                    value = value + item.uri;
                }

                description = value;
            } else {
                value = item.uri;
                if (value != null && value.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone type codes that setRingtoneWithPermission passes
     * as request codes. Each case therefore finishes the matching type for the stored row when
     * storage permission was granted. A denial does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after any answer, granted or not, so a later request never uses a stale row.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Second permission step for setting a sound. With storage write permission already granted,
     * it sets the sound at once; otherwise it asks for the permission, first showing a rationale
     * dialog when the system says one is due. The type code doubles as the permission request
     * code, so onRequestPermissionsResult knows which sound to set. Example: type 2 for row 5
     * without permission requests with code 2, and a grant later calls setRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the type argument; the field
                                        // holds the same value as long as nothing cleared it
                                        // between the dialog opening and the click.
                                        ActivityCompat.requestPermissions(Audio76538.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type codes other than 1, 2 and 3 set nothing but still clear the pending request.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the position
     * names an item, that the item is not a live stream and, for the ringtone type, that the
     * device has telephony. The first failed check shows a toast and stops. Otherwise
     * SetRingtoneService does the work from the item, the list's asset folder and the
     * RingtoneManager type, and reports back by local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            // The field is read once, so the checks and the intent below all use the same list.
            Playlist current = playlist;
            if (current != null) {

                AudioItem item = null;
                if (current.isValidIndex(position)) {
                    item = current.getItem(position);
                }

                if (item != null) {
                    // Live streams have no fixed file to use as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio76538.this,
                                Audio76538.this.getString(R.string.unable_to_set_live_stream, getSetRingtoneLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio76538.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio76538.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_FOLDER", current.assetFolder);
                        intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_TYPE", type);
                        Audio76538.this.startService(intent);
                    }
                } else {
                    Toast.makeText(Audio76538.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    Audio76538.this.getString(R.string.unable_to_set_no_external_storage, getSetRingtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the row menu for position; nothing is added when there is no playlist or the position
     * is out of range. Each entry's group id names the action that onContextItemSelected reads
     * back (0x01 ringtone, 0x02 notification, 0x03 alarm, 0x04 share, 0x06 track info), and its
     * item id is the row position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem selectedItem = this.playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    // Track info is offered only for a real item, since the dialog needs its title
                    // and uri.
                    menu.add(0x06, position, Menu.NONE, R.string.audio_context_menu_track_info);

                    if (ringtoneEnabled) {
                        // The ringtone entry is left out on devices without telephony, matching
                        // the refusal in setRingtone.
                        if (hasTelephony()) {
                            menu.add(0x01, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                        }
                    }

                    if (notificationEnabled) {
                        menu.add(0x02, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                    }

                    if (alarmEnabled) {
                        menu.add(0x03, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                    }

                } else {
                    // A null item still gets the sound entries under a generic header; setRingtone
                    // reports the missing item when one of them is chosen.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                    if (ringtoneEnabled) {
                        if (hasTelephony()) {
                            menu.add(0x01, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                        }
                    }

                    if (notificationEnabled) {
                        menu.add(0x02, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                    }

                    if (alarmEnabled) {
                        menu.add(0x03, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                    }
                }

                if (shareEnabled) {
                    menu.add(0x04, position, Menu.NONE, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, with the row position taken from the item id; an
     * id of -1 goes to the superclass unhandled. Handled groups return true even when a guard,
     * such as a null playlist, stops the action. Groups 0x05, 0x07 to 0x0a and unknown ones go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                case 0x01: // ringtone
                    // Setting a sound needs two permissions in order: the system write-settings
                    // permission, checked here, and then storage write permission in
                    // setRingtoneWithPermission. Without the first, the system settings screen
                    // opens and onActivityResult continues the flow.
                    if (ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 0x02: // notification
                    if (notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 0x03: // alarm
                    if (alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 0x04: // share
                    if (shareEnabled) {
                        // Sends plain text through ACTION_SEND. When the list or the item is
                        // missing, nothing is started and only a toast is shown.
                        Intent sendIntent = null;

                        Playlist current = this.playlist;
                        if (current != null) {
                            AudioItem selectedItem = current.getItem(position);

                            if (selectedItem != null) {
                                String text = this.describeItem(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                case 0x05:
                case 0x07:
                case 0x08:
                case 0x09:
                case 0x0a:
                default:
                    return super.onContextItemSelected(item);
                // Stores the item and shows the progress dialog. onPrepareDialog for dialog 3
                // starts the fetch, and showTrackInfo later swaps the progress dialog for the info
                // dialog.
                case 0x06: // Track info
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download, then play. A PLAY intent for AudioService, carrying the row index,
                // list id, manager prefix, title and a pending reload intent, is wrapped in a
                // PendingIntent and handed to the cache service to fire when the file is ready.
                // Live streams and items that are not downloadable are skipped.
                case 0x0b:   // Download and play
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator. With
                            // flags 0, an earlier PendingIntent with an equal intent and code
                            // would be returned unchanged, extras included, so a fresh code keeps
                            // this track's extras.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = this.playlist;
                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev442089.app499692.audio.action.PLAY", null,
                                    Audio76538.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);

                            String playlistId = null;
                            if (currentPlaylist != null) {
                                playlistId = currentPlaylist.id;
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_ID", playlistId);
                            }

                            String managerPrefix = Audio76538_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TITLE", title);
                            }

                            // Lets whoever fires the play intent reload the list from
                            // "Audio76538_playlist.json" through the playlist manager first.
                            Intent reloadPlaylistIntent = Audio76538_PlaylistManager.createLoadIntent(Audio76538.this,
                                    "Audio76538_playlist.json");
                            int activityRequestId = IdGenerator.next();
                            PendingIntent reloadPendingIntent = PendingIntent.getService(Audio76538.this,
                                    activityRequestId, reloadPlaylistIntent, 0);

                            playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);

                            PendingIntent autoplayIntent = PendingIntent.getService(Audio76538.this,
                                    requestId, playIntent, 0);

                            if (autoplayIntent != null) {
                                // A connected cache service gets the call directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true starts the service with the
                                // same data.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD", null,
                                            Audio76538.this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    Audio76538.this.startService(downloadIntent);
                                }

                                this.getEventAction();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio76538.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    break;
                // Plain download without playback: a direct call when the cache service is bound,
                // or a DOWNLOAD intent with AUTOPLAY false otherwise. Live streams and
                // non-downloadable items are skipped.
                case 0x0c:   // Download
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD", null,
                                        Audio76538.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev442089.app499692.extra.AUTOPLAY", false);
                                Audio76538.this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; while it is unbound, nothing happens.
                case 0x0d:   // Cancel downloading
                    if (this.playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                // Both group ids play the row the same way a tap on it does.
                case 0x0e:   // Play track
                case 0x0f:
                    this.playTrackAt(position);
                    this.getEventAction();
                    this.getActivityTitleForAnalytics();
                    break;
                case 0x10:   // Pause the current track
                    // Acts only when the service is playing this list and the row is the list's
                    // current track; any other row is left alone. The start position and
                    // auto-resume are cleared before the service gets the pause action.
                    if (audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameList(audioService.getPlaylist());
                        if (isPlaying && this.playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio76538.this, audioService.getClass());
                            Audio76538.this.startService(pauseIntent);
                        }
                    }
                    break;
                case 0x11:   // Stop the current track
                    if (audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameList(audioService.getPlaylist());
                        if (isPlaying && this.playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio76538.this, audioService.getClass());
                            Audio76538.this.startService(stopIntent);
                        }
                    }
                    break;
                // For the playing row, the service seeks to 0 and the cached size is set to 0. For
                // any other row only the cached size is reset, and only while the cache service is
                // bound. The rows are redrawn when either happened.
                case 0x12:   // Rewind the track and reset its cached size
                    if (audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameList(audioService.getPlaylist());
                        boolean changed = false;
                        if (isPlaying && this.playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = this.playlist.getUrl(position);
                                audioCacheService.setItemSize(uri, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String uri = this.playlist.getUrl(position);
                            audioCacheService.setItemSize(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView recyclerView = this.recyclerView;
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, by direct call when the cache service is bound or
                // through a DELETE intent otherwise; both paths end by returning true.
                case 0x13:   // Delete cached
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DELETE", null,
                                        Audio76538.this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev442089.app499692.extra.FROM_URI", selectedItem.uri);
                                Audio76538.this.startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Makes position the list's current track and plays it, but only when the adapter has an item
     * there and a service instance is known. The service gets this list, start position 0 and no
     * auto-resume before the PLAY intent with TRACK_INDEX. titleView is dropped so the next
     * setTrackTitle looks it up again. When the connection has dropped, the play intent is also
     * used to bind; otherwise the player bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        Playlist current = this.playlist;
        if (current != null) {
            current.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem clickedItem = null;
        if (adapter != null) {
            clickedItem = adapter.getItem(position);
        }

        if (clickedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(current);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio76538.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX", position);

                Audio76538.this.startService(playIntent);
                titleView = null;

                if (!serviceBound) {
                    bindPending = true;
                    Audio76538.this.bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        Audio76538.this.getEventAction();
        Audio76538.this.getActivityTitleForAnalytics();
    }

    /**
     * Sets up the player bar and the list, restores saved dialog and menu state, then gets a
     * playlist. When the manager is idle, it either asks the manager to load the saved file
     * (expandable lists) or builds the list from the resource arrays and shows it. When the
     * manager is busy, the manager's broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio76538_activity_title);

        // The player bar comes from a ViewStub; NO_ID as the inflated id lets the inflated view
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and kept; updatePlayPauseButtons relies on these fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton forward = (ImageButton) findViewById(R.id.prev);
        if (forward != null) {
            forward.setOnClickListener(this);
        }

        ImageButton back = (ImageButton) findViewById(R.id.next);
        if (back != null) {
            back.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the RecyclerView skip measuring itself again when only the adapter
        // contents change.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(Audio76538.this);
        }

        boolean loadingTrackInfo = false;
        // Restores what onSaveInstanceState stored. A saved pendingInfoItem means a track info
        // fetch was in progress, and onPrepareDialog for dialog 3 starts it again.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUri = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingInfoItem != null) {
                loadingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The title is put back right away, so the bar is not blank until the service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // The manager may still be loading for an earlier instance, such as one destroyed by
        // rotation. In that case no new load starts, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast delivers the list.
        if (!Audio76538_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio76538_track_types,
                    R.array.Audio76538_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A load while the info dialog is shown or being fetched passes a maximum age of
                // 0; otherwise it passes 86400000 milliseconds, which is one day.
                long maxAge = (this.showingTrackInfo || loadingTrackInfo) ? 0 : 86400000L;
                this.loadPlaylistFile(maxAge);
            } else {
                // Non-expandable lists are built at once from the four resource arrays, with
                // shuffle and repeat from the saved preferences, and shown without the manager.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.name = "Audio76538/playlist_8";
                Playlist.Builder withTracks = expander.fromResources(this, R.array.Audio76538_track_files,
                        R.array.Audio76538_track_titles,
                        R.array.Audio76538_track_descriptions,
                        R.array.Audio76538_track_types);
                withTracks.creationMode = Playlist.CreationMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.activityClassName = this.getClass().getName();
                this.playlist = withTracks.build();

                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {   // new instance -> expandable == saved state
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio76538_track_types,
                        R.array.Audio76538_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The spinner is shown only while the manager is expanding; a plain load shows none.
            if (Audio76538_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }

        // Volume keys change the music stream while this screen is in front, even when nothing
        // plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the display rotation when the screen is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colours from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Stores the state that onCreate reads back under the same keys. The scroll position is read
     * from the live dialog view only while the info dialog is showing; otherwise the last stored
     * value is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollable = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null) {
                this.trackInfoScrollY = scrollable.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu. Share is kept as an always-visible action when enabled and
     * removed otherwise, and the refresh action is kept only for lists that need it. A spinner
     * requested before the menu existed is shown now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
     * modes; a repeat mode outside the switch leaves repeat_mode_off checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }

            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to
     * "Audio76538_playlist.json" afterwards. An empty list carrying the name, modes and activity
     * class becomes the manager's current playlist before the EXPAND intent is sent. The spinner
     * stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio76538_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio76538/playlist_8";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Playlist managerPlaylist = expander.build();

        Audio76538_PlaylistManager.setCurrentPlaylist(managerPlaylist);

        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76538_track_files);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76538_track_titles);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76538_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76538_track_types);
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", "Audio76538_playlist.json");
        expandIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);

        this.showRefreshSpinner();
    }

    /**
     * Handles the options menu. The shuffle items, and repeat items that change nothing because
     * there is no playlist, leave handled false, so the final expression also passes them to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text comes from the first source that yields something: the service's
                // now-playing text plus a shareable uri when the service is prepared, then the
                // list's current item, then the app name. The no_track text counts as nothing.
                String description = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem extra = audioService.getCurrentItem();
                    if (extra != null && extra.hasShareableUrl()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }

                        description = description + extra.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) { // Nothing is playing, use theme description
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio76538.this, audioService.getClass());
                    Audio76538.this.startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // The list position is saved first, so restoreListPosition can scroll back after the
            // expanded list arrives.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();

                Audio76538.this.getEventAction();
                Audio76538.this.getActivityTitleForAnalytics();

                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the player bar. Every broadcast is ignored unless the service
     * is playing this activity's list, so playing another list leaves this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio76538.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev442089.app499692.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name; valueOf throws on
                // anything else, including null.
                String stateName = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.STATE");
                intent.getIntExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the time and seek bar to zero
                    // before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar; the title is blanked unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        hideTimeBlink();
                        if (Audio76538.this.statusText != null &&
                                !Audio76538.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi also restarts the once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTimeBlink();
                        break;
                    // Paused starts the blinker, which flashes the current time until a later
                    // state calls hideTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio76538.this.titleBlinker != null) {
                            Audio76538.this.titleBlinker.start();
                        }
                        break;
                }

                // The rows are redrawn after any state change, so the playing row's marker
                // follows.
                final RecyclerView recyclerView = Audio76538.this.recyclerView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev442089.app499692.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio76538.this.seekBar != null) {
                    // The position feeds both the seek bar and the time text, so the bar's max
                    // must be in the same unit; refreshPlaybackUi sets it from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev442089.app499692.extra.SEEK_POSITION", 0);
                    Audio76538.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev442089.app499692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. A text that arrives while the service
                // is stopped, and the title already holds something other than no_track, is shown
                // as blank instead.
                String changedText = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.NOW_PLAYING_TEXT");
                if (changedText != null && changedText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        changedText = "";
                    }
                } else {
                    changedText = Audio76538.this.getString(R.string.no_track);
                }

                setTrackTitle(changedText);
            } else if ("com.mivorio.dev442089.app499692.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev442089.app499692.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE");

                if (message != null) {
                    Audio76538.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes lists produced by the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * read the new list from Audio76538_PlaylistManager.getCurrentPlaylist, give it the current
     * shuffle and repeat modes, sync it to the service and redraw. PLAYLIST_NOT_LOADED falls back
     * to expanding, and an ERROR with status ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list field is replaced: the service counts as playing this
                // list when it has no list or holds the same list as the old field.
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(Audio76538.this.playlist));

                // Read before the swap, so the modes come from the saved preferences or the old
                // list rather than from the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio76538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio76538.this.playlist = newPlaylist;
                    Audio76538.this.playlist.repeatMode = repeatMode;
                    Audio76538.this.playlist.shuffleMode = shuffleMode;

                    Audio76538.this.syncServicePlaylist(Audio76538.this.playlist);

                    Audio76538.this.refreshList();

                    Audio76538.this.updateShuffleIndicator(getShuffleMode());
                    Audio76538.this.updateRepeatIndicator(getRepeatMode());

                    // A loaded list is written back to the file at once.
                    savePlaylistFile();

                    if (playingPlaylist) {
                        audioService.setPlaylist(Audio76538.this.playlist);
                        audioService.startPosition = 0;
                    }

                    Audio76538.this.refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio76538.this.titleBlinker != null) {
                            Audio76538.this.titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is built again from the resource
                // arrays.
                Audio76538.this.expandPlaylist();
            } else if ("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameList(Audio76538.this.playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio76538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio76538.this.playlist = newPlaylist;
                    Audio76538.this.playlist.repeatMode = repeatMode;
                    Audio76538.this.playlist.shuffleMode = shuffleMode;

                    Audio76538.this.syncServicePlaylist(Audio76538.this.playlist);

                    Audio76538.this.refreshList();

                    Audio76538.this.updateShuffleIndicator(getShuffleMode());
                    Audio76538.this.updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(Audio76538.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner ends even when the manager returned no list.
                Audio76538.this.hideRefreshSpinner();
            } else if ("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio76538.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the bound service without losing the
     * service's place. If the service holds a different list (not isSameList), it returns
     * early and the service keeps its own list. Nothing happens when the service or the new list
     * is null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list matches the shown one, the new list keeps its own
                // current index. When it is the same list under another instance, the index is
                // moved to the track the service is playing.
                if (!audioPlaylist.matches(this.playlist)) {
                    if (!audioPlaylist.isSameList(newPlaylist)) {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when it is set and points at the
                    // item the service really plays. Otherwise the item is looked up in the new
                    // list by identity, then by uri. Example: the service plays an item at index 3
                    // of its list and the expanded list has it at index 5, so the new list's
                    // current index becomes 5. No item or no match gives -1, which isValidIndex
                    // rejects.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {    // Set playlist current index to currently-playing album/index instead of staying at saved index
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // The start position is reset on every list hand-over, so a position from the old list
            // does not carry over to the new one.
            audioService.startPosition = 0;
        }
    }

    /**
     * All instances share this one preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev442089.app499692.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference comes first. The lookup defaults to OFF, so once preferences are
     * available this returns OFF when nothing was stored; the list, the service and the final OFF
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the lookup default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must be a RepeatMode constant; otherwise valueOf throws
            // IllegalArgumentException.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored under "PLAYLIST_MODE"; an unknown name makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * SEQUENTIAL and unknown modes set the plain shuffle icon with the inactive tint. SHUFFLE only
     * switches the tint to active and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS end with the active tint,
     * and OFF with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies mode to the shown list and to the service's list, shuffling each when the mode is
     * SHUFFLE, then updates the indicator and stores the mode under "PLAYLIST_MODE". The service
     * list is not shuffled a second time when isIdenticalTo reports it identical to the shown
     * list. A toast shows message only when it is non-empty; the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist list = this.playlist;
        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                list.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.isIdenticalTo(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service, the shown list, the indicator and the "REPEAT_MODE"
     * preference, in that order; each absent target is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scrolls to the row index that saveListState stored in this activity's own preferences, or to
     * the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * player state and current index. Runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    Playlist list = this.playlist;
                    if (list != null) {
                        editor.putString("playerState", list.playerState.name());
                        editor.putInt("currentTrack", list.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings the rows' cache states in line with the cache files and the player, once the list is
     * shown and the cache service connected.
     */
    private void startCacheSync() {
        // Runs only when both the cache service and the adapter exist. refreshList and the cache
        // connection each call this, so whichever comes last starts the task. A running task is
        // cancelled first, so only one walks the list at a time.
        if (audioCacheService != null && recyclerView.getAdapter() != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Shows playlist in the rows, creating the adapter on the first call and swapping its list
     * afterwards. It then restores the scroll, starts the cache sync and handles a pending
     * autoplay.
     */
    private void refreshList() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio76538));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();
        this.startCacheSync();

        if (playlist != null && audioService != null) {

            // Autoplay acts only when the service is stopped, or paused on another list, so a
            // track already running is not cut off. autoPlayTrack is cleared even when that check
            // fails, so it is tried only once.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    this.playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playingPlaylist = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    this.playTrackAt(0);
                }
            } else {
                // With nothing pending, playFirstPending stays as it is.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * Asks the manager to load "Audio76538_playlist.json" if the file is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.LOAD", null,
                Audio76538.this, Audio76538_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", "Audio76538_playlist.json");
        loadIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Audio76538.this.startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.action.SAVE", null,
                Audio76538.this, Audio76538_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", "Audio76538_playlist.json");
        // The manager saves its static current playlist, so that playlist is set before the SAVE
        // intent is sent.
        Audio76538_PlaylistManager.setCurrentPlaylist(this.playlist);
        Audio76538.this.startService(saveIntent);
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when isPlaying is true and the
     * service holds this list, so a service playing another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameList(this.audioService.getPlaylist());
    }

    /**
     * Routes player bar clicks. Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     * Previous and next go to the service while it plays this list; otherwise they only move the
     * shown list's current track and redraw, so the next play starts from there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio76538.this, this.audioService.getClass());
                    Audio76538.this.startService(pauseIntent);
                }
            } else if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service takes this list before playing. The index sent is the list's
                    // current track, or 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, Audio76538.this, this.audioService.getClass());

                    int position = 0;
                    if (this.playlist != null) {
                        position = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
                    Audio76538.this.startService(playIntent);

                    Audio76538.this.getEventAction();
                    Audio76538.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            Audio76538.this, this.audioService.getClass());
                    Audio76538.this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent forwardIntent = new Intent(this.audioService.getPreviousAction(), null,
                            Audio76538.this, this.audioService.getClass());
                    Audio76538.this.startService(forwardIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent backIntent = new Intent(this.audioService.getNextAction(), null,
                            Audio76538.this, this.audioService.getClass());
                    Audio76538.this.startService(backIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Binds the playback service with a START intent unless it is bound or a bind is under way,
     * then binds the cache service and registers each of the three local receivers once. It then
     * draws the player bar from whatever is known now; the connections redraw it when they
     * connect.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev442089.app499692.audio.action.START", null,
                    Audio76538.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev442089.app499692.extra.PLAYER_TYPE", 0);
            Audio76538.this.bindService(serviceIntent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app499692.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev442089.app499692.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio76538.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio76538.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Redraws the player bar. While the service plays this list, the seek bar is enabled, its max
     * is the track duration, position and times come from the service, and progressUpdater is
     * posted one second later while playing. Otherwise the bar is disabled and reset, the times
     * read 0:00 and the title reads no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // held yet, there is no text, or it reads no_track; otherwise the current text
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String timeText;
                    // -1 from the service means no position, shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each redraw. Only user drags seek, and
                // only while this list is playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            Audio76538.this.setCurrentTimeText(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                hideTimeBlink();

                final RecyclerView recyclerView = Audio76538.this.recyclerView;
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when uri is non-null and differs from the last uri whose info fetch failed. This
     * avoids refetching a stream that just returned nothing.
     */
    private boolean isDifferentFromLastFailure(String uri) {
        if (uri != null && !uri.equals(this.lastFailedUri)) {
            return true;
        }

        return false;
    }

    /**
     * Creates the two managed dialogs: 2, the track info dialog, and 3, the progress dialog shown
     * while info is fetched. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:   // Track info
                LayoutInflater inflater = LayoutInflater.from(Audio76538.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio76538.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog clears showingTrackInfo, so it is not
                                // reopened after recreation and onPrepareDialog stops filling it.
                                Audio76538.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio76538.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:   // Fetch track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(Audio76538.this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a new one. With no task running, the dialog closes but
                // stays registered.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio76538.this.infoTask != null) {
                            Audio76538.this.infoTask.cancel(true);
                            Audio76538.this.infoTask = null;
                            Audio76538.this.pendingInfoItem = null;
                            Audio76538.this.removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the info sections, hiding
     * any whose text is empty. For dialog 3 it starts the fetch for pendingInfoItem, and every
     * path of that fetch ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:   // Track info
                // Each of the five sections shows its heading, line and text together, or hides
                // all three when the text is null or empty; the title instead falls back to
                // track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollable = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollable != null) {
                                scrollable.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollable.scrollTo(0, Audio76538.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:   // Fetch track info progress dialog
                AudioItem info = this.pendingInfoItem;
                if (info != null) {
                    // Live streams go to a Downloader, unless this uri was the last one that
                    // returned no data. In that case the dialog shows the empty data at once,
                    // without a request.
                    if (info.type.isLiveStream()) {
                        if (isDifferentFromLastFailure(info.uri)) {
                            pendingInfoItem = info;
                            final AudioItem item = info;

                            TrackInfoTask.TrackObserver resultListener = new TrackInfoTask.TrackObserver() {
                                @Override
                                public void onErrorLoading(AudioItem loaded) {
                                    onTrackInfoLoaded(loaded, null, false);
                                }

                                @Override
                                public void onNoInfoFound(AudioItem loaded) {
                                    onTrackInfoLoaded(loaded, null, false);
                                }

                                @Override
                                public void onTrackInfoLoaded(AudioItem loaded, TrackData songData, boolean fromCache) {
                                    TrackData data = songData;

                                    // Only real data clears the failure mark. Null or the shared
                                    // empty instance marks this uri as failed and is shown as no
                                    // data.
                                    if (data != null && data != TrackData.empty()) {
                                        lastFailedUri = null;
                                    } else {
                                        lastFailedUri = item.uri;
                                        data = null;
                                    }

                                    showTrackInfo(item, data);
                                }
                            };

                            // Kept in infoTask so that cancelling the dialog can stop it.
                            Downloader downloader = new Downloader(resultListener);
                            infoTask = downloader;
                            downloader.execute(info.uri);
                        } else {
                            showTrackInfo(info, TrackData.empty());
                        }
                    } else {
                        // Items that are not live streams are read locally: assets through an
                        // AssetInfoTask given a file descriptor, other uris through a
                        // LocalInfoTask.
                        pendingInfoItem = info;
                        final AudioItem item = info;

                        TrackInfoTask.TrackObserver resultListener = new TrackInfoTask.TrackObserver() {
                            @Override
                            public void onErrorLoading(AudioItem loaded) {
                                onTrackInfoLoaded(loaded, null, false);
                            }

                            @Override
                            public void onNoInfoFound(AudioItem loaded) {
                                onTrackInfoLoaded(loaded, null, false);
                            }

                            @Override
                            public void onTrackInfoLoaded(AudioItem loaded, TrackData songData, boolean fromCache) {
                                TrackData data;

                                if (songData != null) {
                                    data = songData;
                                } else {
                                    data = null;
                                }

                                showTrackInfo(item, data);
                            }
                        };

                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                            infoTask = assetTask;
                            try {
                                // Assets live under the playlist's asset folder when one is set; a
                                // restored lookup that runs before the list is back uses its name.
                                // For example, folder "a" and uri "b.mp3" open "a/b.mp3".
                                String assetFolder = playlist != null ? playlist.assetFolder : "Audio76538/playlist_8";
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + item.uri : item.uri;

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(fd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio76538.this.showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(resultListener);
                            infoTask = localTask;
                            localTask.execute(info.uri);
                        }
                    }
                } else {
                    // No item means there is nothing to fetch; the dialog is removed on the next
                    // loop turn rather than during its own preparation.
                    if (this.handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio76538.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Ends a fetch. The task state is cleared at once on the calling thread, and the rest runs on
     * the UI thread through handler: the progress dialog is removed, the dialog texts are built
     * and dialog 2 is shown. With data, the title is the item title, two line breaks and the
     * stream title, so "Radio" and "Song" give "Radio", a blank line, "Song"; the stream text
     * lists status, listeners, peak, maximum and bitrate. Without data, only the title and
     * description are set.
     */
    void showTrackInfo(AudioItem item, TrackData data) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            final AudioItem savedItem = item;
            final TrackData songData = data;

            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String description = "";
                    if (songData != null && songData != TrackData.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (songData.getStreamTitle().length() > 0) {
                            Audio76538.this.trackInfoTitle = savedItem.title + newline + newline + songData.getStreamTitle();
                        } else {
                            Audio76538.this.trackInfoTitle = savedItem.title;
                        }

                        // A non-zero status reads as online, and zero as offline.
                        String online = getString(songData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                songData.currentListeners, songData.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                songData.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                songData.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                songData.bitrate);

                        description = online + newline +
                                currentListeners + newline +
                                peakListeners + newline +
                                maxListeners + newline +
                                bitrate;
                    } else {
                        Audio76538.this.trackInfoTitle = savedItem.title;
                    }

                    Audio76538.this.trackInfoShoutcast = description;

                    // Artist, album and year are emptied so leftovers from an earlier track do not
                    // show; their sections then hide.
                    Audio76538.this.trackInfoArtist = "";
                    Audio76538.this.trackInfoAlbum = "";
                    Audio76538.this.trackInfoYear = "";
                    Audio76538.this.trackInfoDescription = savedItem.description;
                    Audio76538.this.trackInfoScrollY = 0;
                    Audio76538.this.showingTrackInfo = true;
                    Audio76538.this.showDialog(2);

                    Audio76538.this.isDifferentFromLastFailure(savedItem.uri);
                }
            });
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops cached views, so onStart starts
     * again from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio76538_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A pending bind is undone too, and bindPending cleared, so the next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The next setTrackTitle and refreshPlaybackUi look these views up again.
        titleView = null;
        seekBar = null;
        // Blinking starts again when the player reconnects paused.
        hideTimeBlink();

        // A spinner request still waiting is dropped too; a later expansion shows a new spinner.
        hideRefreshSpinner();
    }

    /**
     * Shows the progress view in the refresh action. With no menu item yet, it sets
     * progressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshSpinner() {
        this.progressWhenReady = false;
        MenuItem item = this.refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, R.layout.actionbar_indeterminate_progress);
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any waiting spinner request.
     */
    private void hideRefreshSpinner() {
        MenuItem item = this.refreshMenuItem;
        if (item != null) {
            MenuItemCompat.setActionView(item, null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(Audio76538.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a null
     * manager also counts as having it.
     */
    private boolean hasTelephony() {
        boolean has = true;

        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }

        return has;
    }


    @Override
    public void onPause() {
        super.onPause();

        // Runs each time the screen leaves the foreground, so the scroll position is stored even
        // when onSaveInstanceState is not called.
        this.saveListState();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A running info fetch is cancelled and dropped along with the activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * When the screen returns from stopped, an expandable list is refreshed according to the
     * manager's stored status: EXPANDED expands again, and SAVED reloads the file with a one-day
     * maximum age. Any other status leaves the list as it is. The ad loader is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio76538_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no vibrant colour; the bar background then stays as it is, but the text colours are
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }



    /**
     * Play, pause, previous, next, the title and both times get activeColor. Shuffle and repeat
     * start with inactiveColor until their update methods tint them for the current mode. With
     * textColor -1 and no toolbar theme attribute, activeColor keeps its earlier value.
     */
    private void applyToolbarColors(int textColor) {
        // -1 means: derive the color from the toolbar theme
        if (textColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getIconColor(ThemeUtils.getThemePalette(this, attr));
                this.activeColor = textColor;
            }
        } else {
            this.activeColor = textColor;
        }

        // inactiveColor equals activeColor unless the theme palette gives a separate inactive
        // colour.
        this.inactiveColor = this.activeColor;

        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemePalette(this, attr), this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Receives SetRingtoneService's success and error broadcasts; neither changes anything on this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev442089.app499692.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * First permission step for setting a sound. The user is asked, and OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then checks
     * the permission again and continues with setRingtoneWithPermission; cancel or the negative
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev442089.app499692"));
                                Audio76538.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog permissionAlert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        permissionAlert.show();
    }

    /**
     * Below Android M, apps may write settings without asking, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = android.provider.Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Only request code 50 is handled here. The permission is checked directly instead of reading
     * resultCode. When it is granted and a request is still pending, the flow goes on to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is stored even when the title view is not there yet, so saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Walks the list in the background and brings each cached entry in line with the files on disk
     * and with what the service plays. It returns whether any entry changed, so onPostExecute
     * knows whether to redraw. activity must be set before execute, and its fields are read from
     * the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio76538 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = this.activity.playlist;
            boolean neededItemPrefetch = false;
            AudioItem currentItem;

            if (localPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled, no cache file counts as present. Entries marked
                // downloaded then lose their flag, and DOWNLOADED entries drop to NONE.
                boolean prefetchAllowed = CachePreferences.isCachingEnabled();
                boolean prefetchEnabled = CachePreferences.isQueuedDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean playingList = this.activity.playlist.isSameList(this.activity.audioService.getPlaylist());
                    currentItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancel(true) from
                    // startCacheSync or onStop ends it between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String currentUrl = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            if (this.activity.audioCacheService.containsItem(currentUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(currentUrl);

                                // An entry in state DOWNLOADED but without the downloaded flag
                                // gets the flag when its file exists, or is reset to NONE when it
                                // does not.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileLoaded = false;

                                        if (prefetchAllowed && this.activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() != 0) {
                                            String cachedPath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(cachedPath);
                                            fileLoaded = cacheFile.exists();
                                        }

                                        if (fileLoaded) {
                                            this.activity.audioCacheService.setItemFlag(currentUrl, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                        }
                                        neededItemPrefetch = true;
                                    }
                                } else {
                                    // An entry flagged as downloaded whose file is gone loses the
                                    // flag.
                                    boolean isCached = false;
                                    if (prefetchAllowed && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() != 0) {
                                        isCached = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!isCached) {
                                        this.activity.audioCacheService.setItemFlag(currentUrl, false);

                                        neededItemPrefetch = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries start downloading when queued downloads are
                                // enabled, skipping live streams and items that cannot be
                                // downloaded.
                                if (prefetchEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingList || !isPlaying) {
                                        this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.STOPPED);

                                        neededItemPrefetch = true;
                                    }
                                }
                            }

                            // The playing row gets STREAMING or PLAYING depending on how the
                            // service plays it, or PAUSED; other service states leave it as it is.
                            if (playingList && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    neededItemPrefetch = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.PAUSED);

                                    neededItemPrefetch = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run. Entries with nothing to
                    // change are skipped by continue, so they leave the change flag untouched.
                    int count = this.activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String currentUrl = item.uri;
                            if (this.activity.audioCacheService.containsItem(currentUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(currentUrl);
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileLoaded = false;

                                    if (prefetchAllowed && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() != 0) {
                                        String cachedPath = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(cachedPath);
                                        fileLoaded = cacheFile.exists();
                                    }

                                    if (fileLoaded) {
                                        this.activity.audioCacheService.setItemFlag(currentUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    boolean isCached = false;
                                    if (prefetchAllowed && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() != 0) {
                                        isCached = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (isCached) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(currentUrl, false);
                                }

                                neededItemPrefetch = true;
                            }
                        }
                    }
                }
            }

            return neededItemPrefetch;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            boolean needPrefetch = (Boolean) result;
            if (!isCancelled() && needPrefetch && this.activity.recyclerView != null) {
                RecyclerView recyclerView = this.activity.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;


    /**
     * When the playback service connects, the bar is redrawn, the blinker resumes for a paused
     * list, and the lists are joined. A service with an empty list takes this one; a service
     * holding the same list gives its instance to the screen, so both share its current index and
     * state. A pending autoplay then runs, and the indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio76538.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio76538.this.serviceBound = true;
            Audio76538.this.refreshPlaybackUi();

            if (audioService != null && Audio76538.this.isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio76538.this.titleBlinker != null) {
                    Audio76538.this.titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(Audio76538.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (Audio76538.this.playlist.isSameList(servicePlaylist)) {
                        Audio76538.this.playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    Audio76538.this.playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    Audio76538.this.playTrackAt(0);
                    playFirstPending = false;
                }
            }

            Audio76538.this.updateShuffleIndicator(getShuffleMode());
            Audio76538.this.updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playTrackAt sees it and binds again.
            Audio76538.this.serviceBound = false;
        }
    };


    /**
     * On connect, the cache service is pointed at "audio_cache.dat", entries from
     * "Audio76538_cache.dat" are merged into it, and the first cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio76538_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };


    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheDownloader cacheSession;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Each tick flips the current time view between visible and invisible; ticks do nothing until
     * setCurrentTimeText has found the view.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio76538.this.currentTimeView != null) {
                Audio76538.this.currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio76538.this.blinkVisible = !Audio76538.this.blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing and stops by itself after a pause
     * or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (Audio76538.this.audioService != null) {
                if (Audio76538.this.seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stops the blinker and shows the time again, so it is not left hidden mid-blink; nothing
     * happens until the time view has been found.
     */
    private void hideTimeBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and then kept.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
}
