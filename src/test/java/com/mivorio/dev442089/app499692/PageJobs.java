/*
 * An abstract JUnit base that runs the same user-level checks against each audio page. A concrete
 * subclass passes the page class, the titles it expects and the adapter positions of particular
 * rows. Before each test a fresh PageDriver opens the page, and after it the driver is closed, so
 * services, files, toasts and the server start over every time. Tests act through taps, clicks,
 * option and context menus and hand-sent local broadcasts, then check views, toasts, dialogs,
 * preferences, started intents and the services held by the host. An episodeRow of -1 switches the
 * feed checks off.
 */
package com.mivorio.dev442089.app499692;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of an audio page, driven through the page as its user does. Each page has its own copy
 * of the code, so each runs these: Audio76533Test, Audio76535Test, Audio76538Test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageJobs {
    private static final String P = PageDriver.P;
    /**
     * Both the expected share text and the key for the cache service's lookups.
     */
    private static final String LECTURE = "http://localhost:8642/files/lecture.wav";

    /**
     * Set once by the subclass; the three ints are adapter positions in the page's list, and the
     * strings are what those rows and the bar must show.
     */
    private final Class<? extends Activity> pageClass;
    private final String title;
    private final String firstTitle;
    private final String firstDescription;
    private final String secondTitle;
    private final int remoteRow;
    private final int streamRow;
    /** The row of the feed's first episode, -1 for a page without a feed. */
    private final int episodeRow;

    /**
     * Replaced in setUp for every test; the recreate and reopen tests also reassign activity so
     * that it matches the driver's.
     */
    private PageDriver page;
    private Activity activity;

    PageJobs(Class<? extends Activity> pageClass, String title, String firstTitle, String firstDescription,
             String secondTitle, int remoteRow, int streamRow, int episodeRow) {
        this.pageClass = pageClass;
        this.title = title;
        this.firstTitle = firstTitle;
        this.firstDescription = firstDescription;
        this.secondTitle = secondTitle;
        this.remoteRow = remoteRow;
        this.streamRow = streamRow;
        this.episodeRow = episodeRow;
    }

    /**
     * The per-page part of file names and broadcast actions; for Audio76535 the saved list is
     * "Audio76535_playlist.json".
     */
    private String prefix() {
        return pageClass.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        page = new PageDriver(pageClass);
        activity = page.open();
    }

    @After
    public void tearDown() {
        page.close();
    }

    /**
     * page.row scrolls the position into view first, so rows that start off screen can still be
     * read.
     */
    private String rowText(int position, int id) {
        return ((TextView) page.row(position).findViewById(id)).getText().toString();
    }

    /**
     * A single preferences file, named after AudioActivity, serves every page class.
     */
    private SharedPreferences audioPreferences() {
        return page.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The host destroys a service once it stops itself after its last start and then returns null
     * here, so this is only non-null while the host still holds the player.
     */
    private AudioService player() {
        return page.host.service(AudioService.class);
    }

    /**
     * Takes the next queued started activity and fails unless it is an ACTION_SEND, so each share
     * must be matched by exactly one call.
     */
    private Intent sharedText() {
        final Intent sent = shadowOf(page.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void opensWithItsTitleItsListAndThePlayerBar() {
        assertEquals(title, activity.getTitle().toString());
        assertEquals("No track", page.text(R.id.track_title));
        assertEquals(View.VISIBLE, page.view(R.id.play).getVisibility());
        assertEquals(View.GONE, page.view(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.view(R.id.contentAdLayout).getVisibility());
        assertEquals(firstTitle, rowText(0, R.id.row_title));
        assertEquals("The live stream", rowText(streamRow, R.id.row_description));
        // a page with a feed gets its list from its manager, which saves it; the others build it
        assertEquals(episodeRow != -1, page.app.getFileStreamPath(prefix() + "_playlist.json").exists());
        if (episodeRow != -1) {
            assertEquals("the feed's first episode", "episode1.wav", rowText(episodeRow, R.id.row_title));
        }
    }

    @Test
    public void playingDrivesTheBar() throws Exception {
        // The media info set up by PageDriver gives every track 30000 ms, which the bar shows as
        // "0:30".
        page.tapRow(1);
        assertEquals(secondTitle, page.text(R.id.track_title));
        assertEquals(View.VISIBLE, page.view(R.id.pause).getVisibility());
        assertEquals("0:30", page.text(R.id.time_total));
        // 2100 / 50 = 42 rounds of 50 ms on the main looper, about 2.1 s of play after the 10 ms
        // preparation, which shows as "0:02".
        page.settle(2100);
        assertEquals("0:02", page.text(R.id.time_current));
        assertEquals(View.VISIBLE, page.row(1).findViewById(R.id.row_play_state).getVisibility());

        page.click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, page.view(R.id.play).getVisibility());
        // The blinking time is sampled up to 10 times, 100 ms apart, and the loop stops at the
        // first INVISIBLE; a single sample could land on the visible half of a blink.
        boolean blinked = false;
        for (int i = 0; (i < 10) && !blinked; i++) {
            page.settle(100);
            blinked = page.view(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue("the time blinks while paused", blinked);

        page.click(R.id.play);
        assertTrue(player().isPlaying());
        // From the second row, prev goes to the first and next comes back, so the titles alternate
        // as checked.
        page.click(R.id.prev);
        assertEquals(firstTitle, page.text(R.id.track_title));
        page.click(R.id.next);
        assertEquals(secondTitle, page.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndTold() throws Exception {
        page.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", audioPreferences().getString("PLAYLIST_MODE", null));
        // Each repeat click moves one step: the first repeats the current track and the second
        // repeats all tracks.
        page.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        page.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", audioPreferences().getString("REPEAT_MODE", null));

        page.menu(R.id.repeat_mode_off);
        page.menu(R.id.shuffle_mode_off);
        assertEquals("OFF", audioPreferences().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", audioPreferences().getString("PLAYLIST_MODE", null));
        // Playing a track after the menu changes shows that the player service itself took the
        // repeat mode, not only the preferences file.
        page.tapRow(0);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
    }

    @Test
    public void shareTellsWhatIsPlayingOrTheChosenTrack() throws Exception {
        // With nothing played yet, the share text names only "Audio".
        page.menu(R.id.share);
        assertEquals("Listening to Audio", sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // The remote row carries a URL, which the share text appends after the title.
        page.tapRow(remoteRow);
        page.menu(R.id.share);
        assertEquals("Listening to Lecture " + LECTURE, sharedText().getStringExtra(Intent.EXTRA_TEXT));

        // a feed episode has an artist, an album and a year; a bundled sound has none
        if (episodeRow != -1) {
            // context returns false when the menu has no item with that title, so wrapping it in
            // assertTrue also checks that the item is offered.
            assertTrue(page.context(episodeRow, R.string.audio_context_menu_share));
            assertEquals("Listening to episode1.wav (Stand-in, Stand-in podcast, 2026) "
                    + "http://localhost:8642/files/episode1.wav", sharedText().getStringExtra(Intent.EXTRA_TEXT));
        }
        assertTrue(page.context(0, R.string.audio_context_menu_share));
        assertEquals("Listening to " + firstTitle, sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Fails unless the latest dialog is showing, and returns null for a field that is not VISIBLE,
     * so callers can check both that a field is filled and that it is hidden.
     */
    private String infoText(int id) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAStreamsStatsOrAFilesDetails() throws Exception {
        assertTrue(page.context(streamRow, R.string.audio_context_menu_track_info));
        // The stream's statistics arrive after the dialog opens, so the test waits until their
        // text becomes visible before reading it.
        page.waitFor(() -> infoText(R.id.shoutcast_text) != null);
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(infoText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        assertEquals("The live stream", infoText(R.id.description_text));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Android prepares a managed dialog each time it is shown; Robolectric only when it is made
        activity.removeDialog(2);

        // A bundled file's info carries its title and description and no stream statistics.
        assertTrue(page.context(0, R.string.audio_context_menu_track_info));
        page.waitFor(() -> firstTitle.equals(infoText(R.id.title_text)));
        assertEquals(firstDescription, infoText(R.id.description_text));
        assertNull(infoText(R.id.shoutcast_text));
    }

    @Test
    public void aFilesInfoStillComesWhenTheScreenTurnsWhileItIsRead() throws Exception {
        // An executor that drops its tasks keeps the info read from running before the recreate;
        // the real pool is restored straight after, so the recreated page's work does run.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        activity.onContextItemSelected(page.contextItem(0, R.string.audio_context_menu_track_info));
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The driver's activity is updated as well, because view, row and waitFor look things up
        // through it.
        activity = page.activity = page.controller.recreate().get();
        // Android shows the saved progress dialog again at once, before the list is back;
        // Robolectric leaves that to the test
        activity.showDialog(3);
        // Waits until the latest dialog has turned from the progress dialog into the AlertDialog
        // that holds the info.
        page.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(firstTitle, infoText(R.id.title_text));
        assertEquals(firstDescription, infoText(R.id.description_text));
    }

    @Test
    public void aStreamWhoseServerIsGoneShowsItsInfoWithoutStats() throws Exception {
        // With the server stopped, fetching the stream's statistics fails.
        page.server.stop();
        assertTrue(page.context(streamRow, R.string.audio_context_menu_track_info));
        if (pageClass == Audio76535.class) {
            // this page's code closes the progress dialog and shows nothing when the stats fail
            page.settle(1000);
            // There is no condition to wait for here, so a fixed second passes and the latest
            // dialog must still be the progress dialog.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            return;
        }
        // The other pages show the stream's own title and description and hide the statistics
        // field.
        page.waitFor(() -> "Radio".equals(infoText(R.id.title_text)));
        assertNull(infoText(R.id.shoutcast_text));
        assertEquals("The live stream", infoText(R.id.description_text));
    }

    private void clickDialogButton(int which) throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        page.settle(300);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsTheSound() throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        final AppOpsManager appOps = (AppOpsManager) page.app.getSystemService(Context.APP_OPS_SERVICE);
        // With write-settings denied through app ops, picking the ringtone item has to go through
        // the settings request first.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertTrue(page.context(1, R.string.audio_context_menu_ringtone));
        // the write-settings request first, then the settings screen
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for a result, and its intent is replayed below as the
        // returned result.
        final ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is granted before the result is delivered, so that a check made when the result
        // comes sees it allowed.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), page.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        // then the storage permission
        final ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(page.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The ringtone is set in the background; the test waits until the system default ringtone
        // URI exists.
        page.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(page.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void setAsSoundRefusesAStreamAPhonelessRingtoneAndMissingStorage() throws Exception {
        // With storage permission granted, the two refusals below come from a live stream and from
        // removed storage, not from a missing permission.
        shadowOf(page.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(page.context(streamRow, R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be used as alarm sound", ShadowToast.getTextOfLatestToast());

        // Replaces the MEDIA_MOUNTED state that PageDriver set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(page.context(0, R.string.audio_context_menu_notification_sound));
        assertEquals("No storage available to save the notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone type, the ringtone item is left out of the menu, so context returns false
        // and no SetRingtoneService is ever created.
        shadowOf((TelephonyManager) page.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse("no ringtone item without a phone", page.context(0, R.string.audio_context_menu_ringtone));
        assertNull(page.host.service(SetRingtoneService.class));
    }

    private MenuItem refreshItem() {
        // Read by reflection from the activity's own field; it stays null on a page that does not
        // create it.
        return (MenuItem) ReflectionHelpers.getField(activity, "refreshMenuItem");
    }

    @Test
    public void refreshExpandsTheFeedAgainWithASpinnerAndTheListSurvivesARestart() throws Exception {
        if (episodeRow == -1) {
            assertNull("no refresh without a feed", refreshItem());
            return;
        }
        // The receiver is registered before the refresh, so the EXPANDED or LOADED broadcast that
        // follows cannot be missed.
        final List<Intent> managed = page.host.listen(P + prefix() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                P + prefix() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The item carries an action view only while it spins.
        assertNotNull("the refresh item spins", MenuItemCompat.getActionView(refreshItem()));
        page.waitFor(() -> !managed.isEmpty());
        // A short settle lets the page handle the same broadcast and drop the action view.
        page.settle(300);
        assertNull("and stops", MenuItemCompat.getActionView(refreshItem()));

        activity = page.reopen();
        // Reopening adds at least one broadcast; the last one must be LOADED, meaning the list
        // came back from the manager without a new expansion.
        assertTrue("loaded, not expanded", managed.get(managed.size() - 1).getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("episode1.wav", rowText(episodeRow, R.id.row_title));
    }

    @Test
    public void aFailedExpansionStopsTheSpinner() throws Exception {
        if (episodeRow == -1) {
            return;
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(refreshItem()));
        // The error is sent by hand, since a refresh that succeeds would never take this path.
        LocalBroadcastManager.getInstance(page.app).sendBroadcast(
                new Intent(P + prefix() + ".PlaylistManager.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(P + "PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
        // LocalBroadcastManager hands sendBroadcast on through the main looper, so the looper must
        // run before the receiver sees it.
        page.settle(100);
        assertNull(MenuItemCompat.getActionView(refreshItem()));
    }

    @Test
    public void theBarFollowsThePlayersBroadcasts() throws Exception {
        // A track is played first, so the bar has something for the hand-sent broadcasts to
        // change.
        page.tapRow(0);
        final Intent paused = new Intent(P + "broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.STATE", "Paused");
        LocalBroadcastManager.getInstance(page.app).sendBroadcast(paused);
        page.settle(100);
        assertEquals(View.VISIBLE, page.view(R.id.play).getVisibility());
        assertEquals(View.GONE, page.view(R.id.pause).getVisibility());
        LocalBroadcastManager.getInstance(page.app).sendBroadcast(new Intent(P + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.ERROR_MESSAGE", "Cannot play"));
        page.settle(100);
        assertEquals("Cannot play", page.text(R.id.track_title));
    }

    private List<String> contextTitles(int position) {
        // Built afresh on each call, so the titles follow the row's current play and cache state.
        final ContextMenuBuilder menu = page.contextMenu(position);
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void aTrackIsDownloadedPlayedRestartedAndRemoved() throws Exception {
        assertTrue(contextTitles(streamRow).contains("Play"));
        assertFalse("no download of a live stream", contextTitles(streamRow).contains("Download"));
        // Captured once; the same instance answers every cache check below.
        final AudioCacheService cache = page.host.service(AudioCacheService.class);
        assertTrue(page.context(remoteRow, R.string.audio_context_menu_cache_play));
        page.waitFor(() -> "Lecture".equals(page.text(R.id.track_title)));
        assertTrue(player().isPlaying());
        assertTrue(cache.isCached(LECTURE));
        final File file = new File(cache.getFilePath(LECTURE));
        assertTrue(file.exists());
        // The row's cache label must also change once the download is done.
        assertEquals("Saved", rowText(remoteRow, R.id.row_cache_state));
        assertTrue(contextTitles(remoteRow).containsAll(Arrays.asList("Pause", "Stop", "Play from start",
                "Remove download")));
        assertFalse(contextTitles(remoteRow).contains("Download and play"));
        // Two seconds of play before the restart, so "0:00" proves that the position went back.
        page.settle(2000);
        assertTrue(page.context(remoteRow, R.string.audio_context_menu_restart));
        assertEquals("0:00", page.text(R.id.time_current));
        assertTrue(page.context(remoteRow, R.string.audio_context_menu_stop));
        assertTrue(player().isStopped());

        assertTrue(page.context(remoteRow, R.string.audio_context_menu_cache_remove));
        page.waitFor(() -> !cache.isCached(LECTURE));
        assertFalse(file.exists());
        assertTrue(page.context(remoteRow, R.string.audio_context_menu_cache_download));
        page.waitFor(() -> cache.isCached(LECTURE));
        assertTrue(file.exists());

        // Forcing DOWNLOADING by hand checks the cancel item without having to catch a real
        // download midway.
        cache.setItemStatus(LECTURE, CacheItem.CacheState.DOWNLOADING);
        assertTrue("a download under way can be cancelled", contextTitles(remoteRow).contains("Cancel download"));
    }

    private Intent notificationTap() {
        // Reads the content intent of the last notification the player put in the foreground, and
        // the intent stored inside it.
        final PendingIntent tap = shadowOf(player()).getLastForegroundNotification().contentIntent;
        assertNotNull("a tap on the notification opens a page", tap);
        return shadowOf(tap).getSavedIntent();
    }

    @Test
    public void theNotificationOpensThePageAlsoWhenItsListIsLoaded() throws Exception {
        page.tapRow(1);
        assertEquals(pageClass.getName(), notificationTap().getComponent().getClassName());
        // The extra lets the opened page tell a notification tap apart from a launcher start.
        assertTrue(notificationTap().getBooleanExtra("fromNotification", false));
        page.menu(R.id.stop);
        // The player is stopped before reopening, so the next play sets up a new notification from
        // a page whose list was loaded.
        activity = page.reopen();
        page.tapRow(0);
        assertEquals(pageClass.getName(), notificationTap().getComponent().getClassName());
    }

    @Test
    public void stopAndGoToTheCurrentTrack() throws Exception {
        page.tapRow(0);
        assertTrue(player().isPlaying());
        page.menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, page.view(R.id.play).getVisibility());
        // Once the player is stopped there is no current track to go to, so only a toast follows.
        page.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
