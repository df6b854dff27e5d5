/*
 * Shows a list of audio tracks, drives a bound playback service and a cache service, and mirrors
 * their state in a control bar. onCreate builds the playlist from resource arrays or asks the
 * playlist manager service to load or expand it; results return by local broadcast to
 * PlaylistManagerReceiver, which syncs them with the service's list. onStart binds both services
 * and registers three receivers, and onStop undoes all of it. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both playlists. Context-menu actions set ringtones, share,
 * download or delete cached tracks, and open a track info dialog.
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

public class Audio76533 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	/**
	 * Keys in the activity's own preferences file (getPreferences(0)). saveScrollPosition writes
	 * the first fully visible row, the playlist's player state name and its current index, and
	 * restoreScrollPosition reads the row back.
	 */
	private static final String TRACK_LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * File name handed to the playlist manager for every load, expand and save request, so all
	 * three operate on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio76533_playlist.json";
	/**
	 * This key and those after it up to PLAYLIST_EXPANDABLE name instance-state values.
	 * onSaveInstanceState writes them and onCreate reads them back, so the track info dialog, its
	 * scroll offset, the status line and the refresh-menu state survive recreation.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String ALBUM_STRING = "TrackInfoAlbum";
	private static final String ARTIST_STRING = "TrackInfoArtist";
	private static final String YEAR_STRING = "TrackInfoYear";
	private static final String SHOUTCAST_STRING = "TrackInfoShoutcast";
	private static final String DESCRIPTION_STRING = "TrackInfoDescription";
	private static final String SCROLL_Y = "TrackInfoScrollY";
	private static final String TITLE_STRING = "TrackInfoTitle";
	private static final String STATUS_TEXT = "StatusText";
	private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. setRepeatMode and
	 * setShuffleMode write it, and getPrefs reads it back whenever a mode is needed.
	 */
	private static final String AUDIO_PREFS = "com.mivorio.dev442089.app499692.AudioActivity";
	/**
	 * Launch-intent extra naming the track index to start once both the service and the playlist
	 * are ready. onCreate reads it into autoPlayTrack, where -1 means none.
	 */
	private static final String AUTO_PLAY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * Extras carried on play intents sent to the playback service: the playlist index to start,
	 * and a player type that this activity sets to 0 wherever it sets one.
	 */
	private static final String AUDIO_LIST_INDEX = "com.mivorio.dev442089.app499692.extra.TRACK_INDEX";
	private static final String AUDIO_PLAY_TYPE = "com.mivorio.dev442089.app499692.extra.PLAYER_TYPE";
	/**
	 * Local broadcast actions and extras sent by the playback service. onStart registers
	 * AudioServiceReceiver for these five actions.
	 */
	private static final String ACTION_BROADCAST_STATE_CHANGED = "com.mivorio.dev442089.app499692.broadcast.STATE_CHANGED";
	private static final String ACTION_BROADCAST_POSITION_CHANGED = "com.mivorio.dev442089.app499692.broadcast.POSITION_CHANGED";
	private static final String ACTION_BROADCAST_NOWPLAYINGTEXT_CHANGED = "com.mivorio.dev442089.app499692.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_BROADCAST_TRACK_CHANGED = "com.mivorio.dev442089.app499692.broadcast.TRACK_CHANGED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev442089.app499692.broadcast.ERROR";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev442089.app499692.extra.SEEK_POSITION";
	private static final String EXTRA_STATE = "com.mivorio.dev442089.app499692.extra.STATE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev442089.app499692.extra.ERROR_MESSAGE";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev442089.app499692.extra.NOW_PLAYING_TEXT";
	/**
	 * Extras on the play and download intents built for the download-then-play context action.
	 */
	private static final String PLAYLIST_ID = "com.mivorio.dev442089.app499692.extra.PLAYLIST_ID";
	private static final String AUDIO_PLAYLIST_NAME = "com.mivorio.dev442089.app499692.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String TRACK_TITLE = "com.mivorio.dev442089.app499692.extra.TITLE";
	private static final String AUDIO_PLAY_INTENT = "com.mivorio.dev442089.app499692.extra.AUTOPLAY_INTENT";
	private static final String PLAYLIST_LOAD_INTENT = "com.mivorio.dev442089.app499692.extra.PLAYLIST_LOAD_INTENT";
	private static final String FROM_URI = "com.mivorio.dev442089.app499692.extra.FROM_URI";
	private static final String AUTOPLAY = "com.mivorio.dev442089.app499692.extra.AUTOPLAY";

	private static boolean logEnabled = true;

	/**
	 * One checker shared by every instance. isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy. Binding completes
	 * asynchronously, so nearly every use is preceded by a null check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Reference obtained in cacheConnection. It is also read from the CacheSyncTask background
	 * thread.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (dialog 2). fillTrackInfo fills them, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog copies them into the view.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (dialog 3). A non-null value means
	 * a lookup is pending, and it is parcelled into the bundle so it can be looked up again after
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * URI of the last live stream whose info lookup reported an error. For that URI
	 * onPrepareDialog skips the network lookup and shows empty info at once. It is written from
	 * the task observer and kept across recreation.
	 */
	volatile String lastFailedUri;
	/**
	 * True when the playlist comes from the playlist manager through load, expand and save, and
	 * false when it is built straight from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists.
	 * onCreateOptionsMenu applies the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It takes the result of the expandable
	 * check.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button or a cancel clears it. onCreate reads
	 * it on recreation to decide whether the cached playlist may be reused.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheDownloader cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds -1 until onCreate reads the app's theme color. It is passed to AppInfo.getAppName for
	 * share text.
	 */
	int themeColor = -1;
	/**
	 * Action and track index waiting on a permission grant or on the write-settings screen; -1 in
	 * either means nothing is pending. They carry the request across the asynchronous permission
	 * callbacks back to setTrackAs.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the control icons. applyToolbarColors replaces both once the toolbar palette is
	 * known. Shuffle and repeat indicators show activeTint when on and inactiveTint when off.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	/**
	 * bindRequested marks a bindService call whose connection has not arrived yet. It stops
	 * onStart and playTrackAt from binding twice, and onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Switches for the ringtone, notification, alarm and share context entries and for the share
	 * action. All of them start as true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Phase of the blinking time text while playback is paused. Each blink tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted here touch views from that
	 * thread.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index to auto-play, taken from the launch intent. It is set back to -1 the first time
	 * it is acted on, in onServiceConnected or in refreshPlaylistView, whichever first finds both
	 * the service and the playlist.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the binder, redraws the controls and starts blinking if the
		// service is paused on this list. If the service already holds a non-empty list that
		// isSameList as ours, the service's instance replaces the local one; if it holds nothing,
		// the local list is handed over. A different list in the service is left alone. After
		// that, a pending auto-play starts and the mode indicators refresh.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio76533.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Audio76533.this.serviceBound = true;
			Audio76533.this.refreshPlaybackUi();
			if (Audio76533.this.audioService != null && Audio76533.this.isPlayingCurrentPlaylist()
					&& Audio76533.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio76533.this.startBlinking();
			}
			if (Audio76533.this.playlist != null && Audio76533.this.audioService != null) {
				Playlist servicePlaylist = Audio76533.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio76533.this.playlist.isSameList(servicePlaylist)) {
						// Adopting the service's object instead of copying it keeps later index
						// and shuffle changes visible on both sides, and the adapter is pointed at
						// that same object.
						Audio76533.this.playlist = servicePlaylist;
						// Zeroes the service's startPosition and turns auto-resume off before any
						// play request from here, as playTrackAt also does.
						Audio76533.this.audioService.startPosition = 0;
						Audio76533.this.audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio76533.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio76533.this.audioService.setPlaylist(Audio76533.this.playlist);
					Audio76533.this.audioService.startPosition = 0;
					Audio76533.this.audioService.setAutoResume(false);
				}
				// autoPlayTrack wins over startPlaybackPending. Both are cleared so the request
				// plays only once, even if the service reconnects.
				if (Audio76533.this.autoPlayTrack >= 0) {
					Audio76533.this.playTrackAt(Audio76533.this.autoPlayTrack);
					Audio76533.this.autoPlayTrack = -1;
					Audio76533.this.startPlaybackPending = false;
				} else if (Audio76533.this.startPlaybackPending) {
					Audio76533.this.playTrackAt(0);
					Audio76533.this.startPlaybackPending = false;
				}
			}
			Audio76533.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio76533.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Calls setCurrent and mergeAndDelete with the two cache file names before
			// startCacheSync, so the sync runs against the state those calls leave.
			Audio76533.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Audio76533.this.cacheServiceBound = true;
			Audio76533.this.cacheService.setCurrent("audio_cache.dat");
			Audio76533.this.cacheService.mergeAndDelete("Audio76533_cache.dat");
			Audio76533.this.startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// cacheSession is dropped along with the connection; cacheService itself is not
			// cleared.
			Audio76533.this.cacheServiceBound = false;
			Audio76533.this.cacheSession = null;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Ticks that run before setCurrentTimeText has found the view do nothing. After that,
			// the view alternates between visible and invisible on each tick.
			if (Audio76533.this.currentTimeView != null) {
				if (Audio76533.this.blinkVisible) {
					Audio76533.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio76533.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio76533.this.blinkVisible = !Audio76533.this.blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio76533.this.audioService != null) {
				if (Audio76533.this.seekBar != null) {
					int position = Audio76533.this.audioService.getCurrentPosition();
					if (position != -1) {
						Audio76533.this.seekBar.setProgress(position);
						Audio76533.this.setCurrentTimeText(TimeFormat.format(position));
					} else {
						Audio76533.this.seekBar.setProgress(position);
						Audio76533.this.setCurrentTimeText("0:00");
					}
					if (Audio76533.this.audioService.isPlaying()) {
						Audio76533.this.seekBar.postDelayed(Audio76533.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then the non-empty ones of album, artist and
	 * year in parentheses, comma-separated, then a space and the URI when the item has a shareable
	 * URL. With no title the URI alone is used. The result is wrapped in the listening_to string,
	 * so even a null item yields that string with an empty argument. Example: title "Song", no
	 * album, artist "Band", year "1999" gives "Song (Band, 1999)".
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// URI.
				result = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Last step before setTrackAs. With WRITE_EXTERNAL_STORAGE already granted it acts at once and
	 * clears the pending fields. Otherwise it stores the request and asks for the permission,
	 * showing a rationale dialog first when the system says one is due, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		// Request code 1, 2 or 3 chooses ringtone, notification or alarm.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE.
							// Only the positive button goes on to the system request, and it uses
							// the stored request code so the result maps back to the same action.
							case -2: {
								Audio76533.this.pendingRequestCode = -1;
								Audio76533.this.pendingTrackIndex = -1;
								return;
							}
							case -1: {
								ActivityCompat.requestPermissions(Audio76533.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio76533.this.pendingRequestCode);
								return;
							}
							default: {
								Audio76533.this.pendingRequestCode = -1;
								Audio76533.this.pendingTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio76533.this.pendingRequestCode = -1;
						Audio76533.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Request codes map to the sound type passed to setTrackAs: 1 to 1, 2 to 2 and 3 to 4.
		// getSoundTypeLabel accepts only 1, 2 and 4.
		switch (requestCode) {
			case 1: {
				this.setTrackAs(trackIndex, 1);
				break;
			}
			case 2: {
				this.setTrackAs(trackIndex, 2);
				break;
			}
			case 3: {
				this.setTrackAs(trackIndex, 4);
				break;
			}
			default: {
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum age
	 * in milliseconds. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, where
	 * the list is adopted, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.action.LOAD", null, this,
				Audio76533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Turns lookup results into dialog text. With real data, the stream title goes under the item
	 * title after two line separators, and a five-line block shows online status, current and
	 * unique listeners, peak listeners, max listeners and bitrate. Null, or TrackData.empty()
	 * compared by reference, gives just the item title. Artist, album and year are always blanked,
	 * so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackData trackData) {
		String shoutcastText;
		if (trackData != null && trackData != TrackData.empty()) {
			String separator = System.getProperty("line.separator");
			this.trackInfoTitle = trackData.getStreamTitle().length() > 0
					? item.title + separator + separator + trackData.getStreamTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(this.getString(trackData.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(this.getString(R.string.metadata_current_listeners,
							trackData.currentListeners, trackData.uniqueListeners)).append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, trackData.peakListeners)).append(separator)
					.append(this.getString(R.string.metadata_max_listeners, trackData.maxListeners)).append(separator)
					.append(this.getString(R.string.metadata_bitrate, trackData.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Completion path for the info lookups. It clears the task and the pending item at once, so
	 * onSaveInstanceState no longer records a pending lookup. Then, on the main handler, it swaps
	 * the progress dialog for the info dialog, with the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackData trackData) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio76533.this.removeDialog(3);
					Audio76533.this.fillTrackInfo(audioItem, trackData);
					Audio76533.this.trackInfoScrollY = 0;
					Audio76533.this.showingTrackInfo = true;
					Audio76533.this.showDialog(2);
					Audio76533.this.isDifferentFromLastFailure(audioItem.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the drawable and uses inactiveTint; SHUFFLE keeps the current drawable and
	 * uses activeTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveTint;
					break;
				}
				case SHUFFLE: {
					color = this.activeTint;
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, reshuffling when
	 * switching to SHUFFLE. It then updates the indicator, persists the mode name as PLAYLIST_MODE
	 * and shows the optional message. The service's list is not shuffled a second time when it
	 * isIdenticalTo the local one, as after onServiceConnected adopts the service instance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (this.playlist != null ? !servicePlaylist.isIdenticalTo(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; only
	 * OFF ends up drawn with inactiveTint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveTint;
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeTint;
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.activeTint;
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, redraws the indicator and persists
	 * the mode name as REPEAT_MODE. From then on getRepeatMode reads that stored value first.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = this.getPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, so callers switch on the button constant. Dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service is on
	 * this list. Both buttons are looked up on first use and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty file name and a file present at the
	 * service's path for that name. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not different, so the live-stream branch shows empty info for it.
	 */
	private boolean isDifferentFromLastFailure(String uri) {
		return uri != null && !uri.equals(this.lastFailedUri);
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen for
	 * this package with request code 50. onActivityResult resumes with ensureStoragePermission if
	 * the permission was granted. The negative button, any other button or a cancel clears the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case -2: {
						Audio76533.this.pendingRequestCode = -1;
						Audio76533.this.pendingTrackIndex = -1;
						return;
					}
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev442089.app499692"));
						Audio76533.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio76533.this.pendingRequestCode = -1;
						Audio76533.this.pendingTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				Audio76533.this.pendingRequestCode = -1;
				Audio76533.this.pendingTrackIndex = -1;
			}
		});
	}

	// Carries the current track position of the service playlist over to a freshly loaded playlist.
	private void syncWithServicePlaylist(Playlist loaded) {
		if (this.audioService != null && loaded != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's list does not match the current local one, the loaded list
				// takes the service's position only if it is the same list. A different list makes
				// this method return without handing anything to the service.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameList(loaded)) {
						return;
					}
					// The service index is used only if it points at the service's current item;
					// otherwise that item is searched for in the loaded list with indexOf, then
					// with indexOfUri. Example: the service index is 2 but the current item sits
					// at 5 in the loaded list, so 5 is set. If neither search finds it, -1 leaves
					// the loaded index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has any playlist.
				loaded.playerState = this.audioService.getState();
			}
			// Reached when the service has no playlist, or its list matches the local one, or
			// after the position was carried over.
			this.audioService.setPlaylist(loaded);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Reuses one Toast, so a quick series of messages replaces the text instead of queueing
	 * several toasts. Empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the active color is derived from the toolbar theme's palette; any other
	 * value is used directly. With -1 and no toolbar theme, activeTint keeps its previous value
	 * and inactiveTint then equals it. Playback controls, title and times get activeTint; shuffle
	 * and repeat start in inactiveTint until the next updateModeIndicators call.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getIconColor(ThemeUtils.getThemePalette(this, themeResId));
				this.activeTint = color;
			}
		} else {
			this.activeTint = color;
		}
		this.inactiveTint = this.activeTint;
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.inactiveTint = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemePalette(this, themeResId), this.activeTint);
		}
		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.activeTint);
		}
		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.activeTint);
		}
		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.activeTint);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for type 1 a phone radio; each failure ends in a toast. On success SetRingtoneService
	 * receives the item, the playlist's asset folder and the type. SetRingtoneReceiver is
	 * registered for that service's RINGTONE_SET and ERROR broadcasts.
	 */
	private void setTrackAs(int index, int type) {
		if (Audio76533.isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(index)) {
					audioItem = this.playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasPhoneService() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
					intent.putExtra("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the local current index first. Only if the adapter has an item at that index and a
	 * service reference exists does it hand the playlist to the service and start the service with
	 * a play intent carrying the index. startService keeps the service alive beyond the binding.
	 * If the activity is not bound, the same intent is used to bind and onServiceConnected
	 * redraws; otherwise the controls are redrawn now.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra(AUDIO_LIST_INDEX, index);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi rewrite the title with the
			// service's now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, 1);
				return;
			}
			this.refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int labelResId;
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case 1: {
				labelResId = R.string.ringtone;
				break;
			}
			case 2: {
				labelResId = R.string.notification_sound;
				break;
			}
			case 4: {
				labelResId = R.string.alarm_sound;
			}
		}
		return this.getString(labelResId);
	}

	/**
	 * statusText is stored even when the view is missing. It is saved across recreation and
	 * compared with no_track to decide whether later updates overwrite the title.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Puts a playlist built with only the name, the current modes and this activity's class name
	 * into the manager's shared slot. It then asks the manager to fill that playlist from four
	 * resource arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status reaches PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio76533_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio76533/playlist_4";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio76533_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio76533_track_files);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio76533_track_titles);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio76533_track_descriptions);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio76533_track_types);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshIcon();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist; then it restores
	 * the saved scroll row and starts a cache sync. With both a playlist and a service present, it
	 * honours a pending auto-play. Auto-play starts only when the service is stopped, or paused on
	 * a different list; a playing service keeps playing and the request is dropped.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio76533));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreScrollPosition();
		this.startCacheSync();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean sameAsService = this.playlist.isSameList(this.audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused on another list.
				// Example: a service paused on this same list gives false, so the paused track is
				// left alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
					this.playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.startPlaybackPending) {
					return;
				}
				boolean sameAsService = this.playlist.isSameList(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
					this.playTrackAt(0);
				}
			}
			this.startPlaybackPending = false;
		}
	}

	/**
	 * Brings the rows' cache states in line with the cache files and the player, once the list is
	 * shown and the cache service connected.
	 */
	private void startCacheSync() {
		if (this.cacheService != null && this.recyclerView.getAdapter() != null) {
			if (this.cacheTask != null) {
				this.cacheTask.cancel(true);
			}
			this.cacheTask = new CacheSyncTask();
			this.cacheTask.execute();
		}
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode returns null only when getPrefs does, so the fallbacks to the playlist,
	 * the service and finally OFF apply only then.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads the stored name, defaulting to OFF when absent. Enum.valueOf throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences sharedPreferences = this.getPrefs();
		return sharedPreferences != null
				? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences sharedPreferences = this.getPrefs();
		return sharedPreferences != null
				? Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Uses the activity's own preferences, separate from AUDIO_PREFS, and scrolls to row 0 when
	 * nothing is saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedPreferences = this.getPreferences(0);
		if (sharedPreferences != null) {
			int position = sharedPreferences.getInt(TRACK_LIST_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), together with
	 * the playlist's player state and current index.
	 */
	private void saveScrollPosition() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences sharedPreferences = this.getPreferences(0);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt(TRACK_LIST_INDEX, position);
					if (this.playlist != null) {
						editor.putString(PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service's list isSameList as the local one, whatever the playback state.
	 * Most controls act on the service only when this holds.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameList(this.audioService.getPlaylist());
	}

	/**
	 * Writing system settings needs a runtime grant from API 23 (M) onward; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE, as on
	 * devices without a radio, returns false, and the ringtone actions depend on this result.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startBlinking() {
		if (this.blinkTask != null) {
			this.blinkTask.start();
		}
	}

	/**
	 * "mounted" is Environment.MEDIA_MOUNTED; any other state, including read-only, fails.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * When the menu is not built yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu to apply.
	 */
	private void showRefreshIcon() {
		boolean showWhenReady;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			showWhenReady = false;
		} else {
			showWhenReady = true;
		}
		this.startProgressWhenReady = showWhenReady;
	}

	private void hideRefreshIcon() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Redraws the control bar from the service. The seek bar is looked up every time because
	 * onStop drops it. On this list the bar is enabled and, once the service is prepared, gets the
	 * duration, position, times and possibly the title, and the progress loop starts if playing;
	 * user seeks reach the service only on this list. Otherwise everything resets to 0:00 and
	 * no_track, blinking stops and the rows redraw.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when its view is not cached yet or the status is
					// null or no_track, so an error message set by the receiver stays in place.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}
					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio76533.this.audioService != null) {
							if (Audio76533.this.isPlayingCurrentPlaylist()) {
								Audio76533.this.audioService.seekTo(progress);
							}
							Audio76533.this.setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlinking();
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist object travels through the manager's static slot; only the file name goes in
	 * the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.action.SAVE", null, this,
				Audio76533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio76533_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * Restores visibility because blinking may have left the time text invisible. Does nothing
	 * until currentTimeView has been found.
	 */
	private void stopBlinking() {
		if (this.blinkTask != null && this.currentTimeView != null) {
			this.blinkTask.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		this.playTrackAt(index);
		Audio76533.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index; onContextItemSelected decodes both. The ringtone entry
	 * also needs phone service, and the info entry needs a non-null item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio76533_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 comes back from the write-settings screen. If the permission is now held and an
	 * action is pending, the chain continues with the storage check; if not, the pending action is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.ensureStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play needs a service reference: it hands over the local playlist and plays its current
	 * index, or index 0 without a playlist. Pause and stop go straight to the service. Prev and
	 * next go to the service only when it is on this list; otherwise they just move the local
	 * index and redraw the rows. Shuffle toggles between its two modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra(AUDIO_LIST_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra(AUDIO_PLAY_TYPE, 0);
					this.startService(intent);
					Audio76533.getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (this.getRepeatMode()) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action. Info stores the item and
	 * shows progress dialog 3, whose onPrepareDialog starts the lookup. Ringtone, notification and
	 * alarm first need write-settings access, then storage. Share builds a plain-text SEND intent
	 * from describeTrack. Groups 11 to 19 download and play, download, cancel, play, pause, stop,
	 * rewind and zero the cached size, or delete the track's cache entry. Unknown groups and item
	 * id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				if (this.ringtoneMenuEnabled) {
					// On API 23 and later, without write-settings access the user is sent to the
					// settings screen first; onActivityResult then continues the chain through
					// ensureStoragePermission.
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(1, itemId);
					} else {
						this.requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(2, itemId);
					} else {
						this.requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.ensureStoragePermission(3, itemId);
					} else {
						this.requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String description = this.describeTrack(audioItem);
							String text = description.length() == 0
									? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : description;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			}
			case 11: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes from IdGenerator keep this PendingIntent and the
						// reload one distinct. PendingIntent.getService with a matching request
						// code and an equal intent returns the existing PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						// The play intent carries the track index, the playlist id, the manager
						// prefix, the title, and a PendingIntent for the manager's load intent for
						// this playlist file.
						Intent playIntent = new Intent("com.mivorio.dev442089.app499692.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra(AUDIO_LIST_INDEX, itemId);
						playIntent.putExtra(AUDIO_PLAY_TYPE, 0);
						if (playlist != null) {
							playIntent.putExtra(PLAYLIST_ID, playlist.id);
						}
						playIntent.putExtra(AUDIO_PLAYLIST_NAME, Audio76533_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(TRACK_TITLE, title);
						}
						Intent loadIntent = Audio76533_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							// A bound cache service takes the PendingIntent directly; otherwise
							// the same request goes out as a DOWNLOAD intent with autoplay set to
							// true.
							if (this.cacheService != null) {
								this.cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(FROM_URI, audioItem.uri);
								downloadIntent.putExtra(AUTOPLAY, true);
								downloadIntent.putExtra(AUDIO_PLAY_INTENT, pendingPlay);
								this.startService(downloadIntent);
							}
							Audio76533.getEventName();
							this.getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (this.cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_URI, audioItem.uri);
							downloadIntent.putExtra(AUTOPLAY, false);
							this.startService(downloadIntent);
						} else {
							this.cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling works only with a bound cache service; there is no intent fallback
				// here.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				this.playTrackAt(itemId);
				Audio76533.getEventName();
				this.getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the chosen row is the service's current track on this
			// list; other rows are ignored.
			case 16: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			}
			// For the service's current track on this list, the player is rewound to 0 and, with a
			// bound cache service, the item's size is set to 0. For any other row only the size is
			// zeroed, and only with a bound cache service. Rows redraw only when something
			// changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSameList(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemSize(this.playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev442089.app499692.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(FROM_URI, audioItem.uri);
							this.startService(deleteIntent);
						} else {
							this.cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Inflates and wires the controls, sets up the list, restores saved state and reads the
	 * auto-play extra, then chooses the playlist source. If the playlist manager is idle, an
	 * expandable list is loaded and the result reaches PlaylistManagerReceiver, which onStart
	 * registers; a fixed list is built from resources right away. If the manager is already busy,
	 * no new request is made: the expandable flags are recomputed on a fresh start and the spinner
	 * shows while expanding.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio76533_activity_title);
		ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeColor == -1) {
			this.themeColor = AppInfo.getThemeColor(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = restoringTrackInfo;
			this.lastFailedUri = bundle.getString(LAST_BAD_7_HTML);
			this.pendingItem = bundle.getParcelable(GETTING_TRACK_INFO);
			// A pending lookup counts as restoring track info, which makes the load below use a
			// maximum age of 0.
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString(TITLE_STRING);
			this.trackInfoAlbum = bundle.getString(ALBUM_STRING);
			this.trackInfoArtist = bundle.getString(ARTIST_STRING);
			this.trackInfoYear = bundle.getString(YEAR_STRING);
			this.trackInfoShoutcast = bundle.getString(SHOUTCAST_STRING);
			this.trackInfoDescription = bundle.getString(DESCRIPTION_STRING);
			this.trackInfoScrollY = bundle.getInt(SCROLL_Y, 0);
			this.statusText = bundle.getString(STATUS_TEXT);
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean(START_PROGRESS_ON_READY);
			this.needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
			this.playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		this.startPlaybackPending = false;
		if (!Audio76533_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio76533_track_types, R.array.Audio76533_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A cached playlist is accepted for one day unless track info is being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio76533/playlist_4";
				Playlist.Builder tracksBuilder = builder.fromResources(this, R.array.Audio76533_track_files,
						R.array.Audio76533_track_titles, R.array.Audio76533_track_descriptions,
						R.array.Audio76533_track_types);
				tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getShuffleMode();
				tracksBuilder.repeatMode = this.getRepeatMode();
				tracksBuilder.activityClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// Chained assignment: both flags take the isExpandable result.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio76533_track_types, R.array.Audio76533_track_files);
			}
			if (Audio76533_PlaylistManager.isExpanding(this)) {
				this.showRefreshIcon();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume in this
		// activity.
		this.setVolumeControlStream(3);
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		this.applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog to fill;
	 * OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
	 * Cancelling it while a lookup runs cancels the task, clears the pending item and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								Audio76533.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Audio76533.this.showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (Audio76533.this.metadataTask != null) {
							Audio76533.this.metadataTask.cancel(true);
							Audio76533.this.metadataTask = null;
							Audio76533.this.pendingItem = null;
							Audio76533.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share action is forced to show as an icon. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier is applied now. Ends in the base
	 * class's three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshIcon();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the pending item and the service reference.
	 */
	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll row before expanding. Share prefers the service's now-playing text
	 * plus a shareable URI when the service is prepared, else describeTrack of the local current
	 * item, and falls back to listening_to with the app name. The shuffle items return false, so
	 * the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				this.saveScrollPosition();
				this.expandPlaylist();
				Audio76533.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share: {
				String text = "";
				// A prepared service supplies the text even when it is playing another list.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeTrack(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the scroll row and the player state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveScrollPosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. For dialog 2 it fills the title, or track_has_no_title. For
	 * each of artist, album, year, stream statistics and description, it shows heading, divider
	 * and text only when that value is non-empty. For dialog 3 it starts the lookup for
	 * pendingItem, or removes the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out its content. The
							// saved offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio76533.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			final AudioItem audioItem = this.pendingItem;
			if (audioItem != null) {
				// Live streams are looked up over the network by Downloader, unless the URI is
				// null or failed last time; in that case empty info shows at once. An error
				// records the URI in lastFailedUri.
				if (audioItem.type.isLiveStream()) {
					if (this.isDifferentFromLastFailure(audioItem.uri)) {
						this.pendingItem = audioItem;
						TrackInfoTask.TrackObserver streamObserver = new TrackInfoTask.TrackObserver() {
							@Override
							public void onTrackInfoLoaded(AudioItem item, TrackData result, boolean metaUnused) {
								Audio76533.this.showTrackInfo(audioItem, result);
							}

							@Override
							public void onErrorLoading(AudioItem item) {
								Audio76533.this.lastFailedUri = audioItem.uri;
								Audio76533.this.showTrackInfo(audioItem, TrackData.empty());
							}

							@Override
							public void onNoInfoFound(AudioItem item) {
								Audio76533.this.showTrackInfo(audioItem, TrackData.empty());
							}
						};
						Downloader streamTask = new Downloader(streamObserver);
						this.metadataTask = streamTask;
						streamTask.execute(audioItem.uri);
						return;
					}
					this.showTrackInfo(audioItem, TrackData.empty());
					return;
				}
				this.pendingItem = audioItem;
				TrackInfoTask.TrackObserver fileObserver = new TrackInfoTask.TrackObserver() {
					@Override
					public void onTrackInfoLoaded(AudioItem item, TrackData result, boolean metaUnused) {
						Audio76533.this.showTrackInfo(audioItem, result);
					}

					@Override
					public void onErrorLoading(AudioItem item) {
						Audio76533.this.showTrackInfo(audioItem, TrackData.empty());
					}

					@Override
					public void onNoInfoFound(AudioItem item) {
						Audio76533.this.showTrackInfo(audioItem, TrackData.empty());
					}
				};
				// Assets are read through an AssetFileDescriptor. openFd throws IOException when
				// the asset cannot be opened as a descriptor, and in that case empty info is shown
				// instead.
				if (audioItem.isAsset()) {
					AssetInfoTask assetReader = new AssetInfoTask(fileObserver);
					this.metadataTask = assetReader;
					try {
						String fileName = audioItem.uri;
						String folder = this.playlist != null ? this.playlist.assetFolder : "Audio76533/playlist_4";
						// The asset path is the playlist folder (the list's name while a restored
						// lookup runs before the list is back) plus the file name, or the bare
						// name when the folder is empty.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetReader.execute(this.getAssets().openFd(path));
						return;
					} catch (IOException iOException) {
						iOException.printStackTrace();
						this.metadataTask = null;
						this.pendingItem = null;
						if (this.mainHandler != null) {
							this.mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									Audio76533.this.removeDialog(3);
									Audio76533.this.showTrackInfo(audioItem, TrackData.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item is read by LocalInfoTask from its URI.
				LocalInfoTask storageReader = new LocalInfoTask(fileObserver);
				this.metadataTask = storageReader;
				storageReader.execute(audioItem.uri);
				return;
			}
			// With no pending item, for example when the dialog is restored without one, the
			// progress dialog is removed.
			if (this.mainHandler != null) {
				this.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						Audio76533.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes each time the menu opens, so the
	 * checked state follows changes made from the control bar.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK: {
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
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
	 * Codes 1 to 3 come from ensureStoragePermission. The action runs only when the first result
	 * is granted, using the track index stored when it was requested. The pending fields are
	 * cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setTrackAs(this.pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, acts on the manager's last status: after EXPANDED the list is expanded
	 * again, and after SAVED it is reloaded with a one-day maximum age. Any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Audio76533_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read live from the view only while the info dialog shows.
	 * Otherwise no SCROLL_Y is written, and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
		}
		bundle.putString(LAST_BAD_7_HTML, this.lastFailedUri);
		bundle.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(SCROLL_Y, this.trackInfoScrollY);
			}
		}
		bundle.putString(TITLE_STRING, this.trackInfoTitle);
		bundle.putString(ALBUM_STRING, this.trackInfoAlbum);
		bundle.putString(ARTIST_STRING, this.trackInfoArtist);
		bundle.putString(YEAR_STRING, this.trackInfoYear);
		bundle.putString(SHOUTCAST_STRING, this.trackInfoShoutcast);
		bundle.putString(DESCRIPTION_STRING, this.trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_ON_READY, this.startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
		bundle.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);
		bundle.putString(STATUS_TEXT, this.statusText);
	}

	/**
	 * Binds the playback service with a START intent unless it is already bound or binding, then
	 * binds the cache service. It registers the playback, ringtone and playlist-manager receivers
	 * on the local broadcast manager, each only once until onStop. The final redraw uses any
	 * service reference still held, and onServiceConnected redraws again when binding completes.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// 1 is Context.BIND_AUTO_CREATE, which creates the service if it is not running.
			Intent intent = new Intent("com.mivorio.dev442089.app499692.audio.action.START", null, this, AudioService.class);
			intent.putExtra(AUDIO_PLAY_TYPE, 0);
			this.bindService(intent, this.playerConnection, 1);
		}
		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
		}
		if (this.audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_BROADCAST_STATE_CHANGED);
			intentFilter.addAction(ACTION_BROADCAST_NOWPLAYINGTEXT_CHANGED);
			intentFilter.addAction(ACTION_BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(ACTION_BROADCAST_TRACK_CHANGED);
			intentFilter.addAction(ACTION_BROADCAST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev442089.app499692.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		this.refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache sync, unbinds both services, unregisters all three receivers and drops the
	 * cached title view and seek bar, so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio76533_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		// A bind that is still pending counts too, so the connection is released even before
		// onServiceConnected runs.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		// Blinking starts again when the player reconnects paused.
		this.stopBlinking();
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshIcon();
	}

	/**
	 * A swatch of -1 leaves the control bar background unchanged, but the text color is still
	 * applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev442089.app499692.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev442089.app499692.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
	 * playlist with the stored modes, sync it with the service, redraw it and refresh the
	 * indicators. LOADED also saves the list and redraws the controls; EXPANDED hides the spinner.
	 * NOT_LOADED falls back to expanding from resources, an ERROR carrying ERROR_EXPANDING hides
	 * the spinner, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reassignPlaylist = true;
			if ("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: no service, or a service holding
				// some other list, means the service is not given the new list. Example: a service
				// with a null playlist gives true, since && binds before ||.
				if (Audio76533.this.audioService == null || Audio76533.this.audioService.getPlaylist() != null
						&& !Audio76533.this.audioService.getPlaylist().isSameList(Audio76533.this.playlist)) {
					reassignPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio76533.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio76533.this.getShuffleMode();
				Playlist loaded = Audio76533_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					Audio76533.this.playlist = loaded;
					Audio76533.this.playlist.repeatMode = repeatMode;
					Audio76533.this.playlist.shuffleMode = shuffleMode;
					Audio76533.this.syncWithServicePlaylist(Audio76533.this.playlist);
					Audio76533.this.refreshPlaylistView();
					Audio76533.this.updateModeIndicators();
					Audio76533.this.savePlaylist();
					// This flag stays true only when a service exists, so audioService is non-null
					// here.
					if (reassignPlaylist) {
						Audio76533.this.audioService.setPlaylist(Audio76533.this.playlist);
						Audio76533.this.audioService.startPosition = 0;
					}
					Audio76533.this.refreshPlaybackUi();
					if (Audio76533.this.audioService != null && Audio76533.this.isPlayingCurrentPlaylist()
							&& Audio76533.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio76533.this.startBlinking();
					}
				}
				return;
			}
			if ("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio76533.this.expandPlaylist();
				return;
			}
			if ("com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio76533.this.audioService == null || Audio76533.this.audioService.getPlaylist() != null
						&& !Audio76533.this.audioService.getPlaylist().isSameList(Audio76533.this.playlist)) {
					reassignPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio76533.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio76533.this.getShuffleMode();
				Playlist loaded = Audio76533_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					Audio76533.this.playlist = loaded;
					Audio76533.this.playlist.repeatMode = repeatMode;
					Audio76533.this.playlist.shuffleMode = shuffleMode;
					Audio76533.this.syncWithServicePlaylist(Audio76533.this.playlist);
					Audio76533.this.refreshPlaylistView();
					Audio76533.this.updateModeIndicators();
					if (reassignPlaylist) {
						Audio76533.this.audioService.setPlaylist(Audio76533.this.playlist);
						Audio76533.this.audioService.startPosition = 0;
					}
				}
				Audio76533.this.hideRefreshIcon();
				return;
			}
			if (!"com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev442089.app499692.Audio76533.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev442089.app499692.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING: {
							Audio76533.this.hideRefreshIcon();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is not on this list. State changes update the
	 * title, buttons, seek bar and blinking, then redraw the rows. Position broadcasts move the
	 * seek bar, now-playing text updates the title, and error broadcasts show the message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio76533.this.isPlayingCurrentPlaylist()) {
				return;
			}
			if (ACTION_BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(AUDIO_PLAY_TYPE, 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the pause button and a zeroed bar before playback begins.
					case Preparing: {
						if (Audio76533.this.audioService != null) {
							Audio76533.this.setTrackTitle(Audio76533.this.audioService.getNowPlayingText());
						}
						Audio76533.this.updatePlayPauseButtons(true);
						Audio76533.this.stopBlinking();
						if (Audio76533.this.seekBar != null) {
							Audio76533.this.seekBar.setProgress(0);
						}
						Audio76533.this.setCurrentTimeText("0:00");
						break;
					}
					// A stopped player blanks the title unless it already reads no_track.
					case Stopped: {
						Audio76533.this.resetSeekBar();
						Audio76533.this.updatePlayPauseButtons(false);
						Audio76533.this.stopBlinking();
						if (Audio76533.this.statusText != null
								&& !Audio76533.this.statusText.equals(Audio76533.this.getString(R.string.no_track))) {
							Audio76533.this.setTrackTitle("");
						}
						break;
					}
					// Playing runs refreshPlaybackUi, which sets the bar's maximum and restarts
					// the progress loop.
					case Playing: {
						Audio76533.this.refreshPlaybackUi();
						Audio76533.this.updatePlayPauseButtons(true);
						Audio76533.this.stopBlinking();
						break;
					}
					// Paused starts the time text blinking; the progress loop ends by itself
					// because isPlaying is now false.
					case Paused: {
						Audio76533.this.updatePlayPauseButtons(false);
						Audio76533.this.startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = Audio76533.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (ACTION_BROADCAST_POSITION_CHANGED.equals(action)) {
				if (Audio76533.this.seekBar != null) {
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					Audio76533.this.seekBar.setProgress(position);
					Audio76533.this.setCurrentTimeText(TimeFormat.format(position));
				}
				return;
			}
			if (ACTION_BROADCAST_NOWPLAYINGTEXT_CHANGED.equals(action)) {
				String nowPlaying = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and the title is not no_track, which matches the Stopped case.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio76533.this.audioService != null
							&& Audio76533.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio76533.this.statusText != null
							&& !Audio76533.this.statusText.equals(Audio76533.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio76533.this.getString(R.string.no_track);
				}
				Audio76533.this.setTrackTitle(nowPlaying);
				return;
			}
			if (!ACTION_BROADCAST_TRACK_CHANGED.equals(action) && ACTION_BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null) {
					Audio76533.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] objectArray) {
			Playlist playlist = Audio76533.this.playlist;
			boolean changed = false;
			if (playlist != null && Audio76533.this.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCachingEnabled();
				boolean queueEnabled = CachePreferences.isQueuedDownloadEnabled();
				if (Audio76533.this.audioService != null) {
					boolean isCurrentPlaylist = Audio76533.this.playlist.isSameList(Audio76533.this.audioService.getPlaylist());
					// Off this list, items are compared with AudioItem.empty() rather than with a
					// service item.
					AudioItem currentItem = isCurrentPlaylist ? Audio76533.this.audioService.getCurrentItem() : AudioItem.empty();
					int count = Audio76533.this.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = Audio76533.this.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (Audio76533.this.cacheService.containsItem(uri)) {
								CacheItem cacheItem = Audio76533.this.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// A downloaded flag survives only with caching on and the file
									// present. Example: with caching off, the flag is cleared even
									// though the file exists.
									if (!(cacheEnabled && Audio76533.this.isCachedFileAvailable(cacheItem.fileName))) {
										Audio76533.this.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && Audio76533.this.isCachedFileAvailable(cacheItem.fileName)) {
										Audio76533.this.cacheService.setItemFlag(uri, true);
									} else {
										Audio76533.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With queued downloads on, QUEUED items that are downloadable and
								// not live streams are requested again. The PLAYING and STREAMING
								// cleanup applies only when this branch does not.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										Audio76533.this.cacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									Audio76533.this.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (Audio76533.this.audioService.isPlaying()) {
									if (Audio76533.this.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current item that is neither playing nor paused keeps its
									// state.
									if (!Audio76533.this.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								Audio76533.this.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = Audio76533.this.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = Audio76533.this.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (Audio76533.this.cacheService.containsItem(uri)) {
								CacheItem cacheItem = Audio76533.this.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && Audio76533.this.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									Audio76533.this.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && Audio76533.this.isCachedFileAvailable(cacheItem.fileName)) {
										Audio76533.this.cacheService.setItemFlag(uri, true);
									} else {
										Audio76533.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only after an uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			if (!this.isCancelled() && changed && Audio76533.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Audio76533.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
