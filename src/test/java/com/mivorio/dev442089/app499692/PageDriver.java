package com.mivorio.dev442089.app499692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AudioHttpServer;

/**
 * Opens a page as the launcher does, with the stand-in server running and the host playing its
 * part, and drives it as a user would: rows, buttons, menus and context menus.
 */
final class PageDriver {
    /**
     * The package prefix of the page classes and of the app's intent actions and extras.
     */
    static final String P = "com.mivorio.dev442089.app499692.";

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    final AudioHttpServer server;
    private final Class<? extends Activity> page;
    ActivityController<? extends Activity> controller;
    Activity activity;

    PageDriver(Class<? extends Activity> page) throws IOException {
        this.page = page;
        server = AudioHttpServer.startFromSetting(new File("src/test/resources/standin"), "live.wav");
        // Storage starts out mounted. A test may switch it to removed later, and the switch lasts
        // only for that test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host knows the media: 30 s a track, ready after 10 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // AudioService answers a bind that names its class or carries the START action.
        host.bindable(AudioService.class, P + "audio.action.START");
        // Only an intent naming the class binds to AudioCacheService.
        host.bindable(AudioCacheService.class);
    }

    /** Opens the page from the launcher and lets it settle. */
    Activity open() throws InterruptedException {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, page);
        // setup() runs create, start, postCreate and resume.
        controller = Robolectric.buildActivity(page, launch).setup().visible();
        activity = controller.get();
        // Waits until the list has at least one row, for up to the host's 10 s.
        waitFor(() -> ((ViewGroup) view(R.id.recycler)).getChildCount() > 0);
        settle(500);
        return activity;
    }

    /** Stops the page as leaving it does, then opens it again. */
    Activity reopen() throws InterruptedException {
        // The old activity is destroyed and host.run lets the services react before a new
        // controller opens the page.
        controller.pause().stop().destroy();
        host.run();
        return open();
    }

    /** Lets the services, the stand-in and the page's timers run for a while. */
    void settle(int millis) throws InterruptedException {
        // Each step advances the looper clock by 50 ms; millis/50 rounds down, so settle(120)
        // gives 100 ms and settle(30) gives none.
        for (int i = 0; i < millis / 50; i++) {
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    void waitFor(Callable<Boolean> condition) {
        host.waitFor(() -> {
            // Every check first advances the looper clock by 50 ms, so the page's timers move
            // while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        settle(500);
    }

    /** The row at an adapter position, scrolled into view. */
    View row(int position) {
        final RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.scrollToPosition(position);
        // Idling lets the scroll lay out the row. A position with no holder yet throws a
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) throws InterruptedException {
        row(position).performClick();
        settle(500);
    }

    boolean menu(int id) throws InterruptedException {
        // The RoboMenuItem carries only the id, so the activity sees no title or checked state.
        final boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle(500);
        return handled;
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenuBuilder contextMenu(int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu the way a long press does, without selecting anything.
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The row's context-menu item with this title, or null. */
    MenuItem contextItem(int position, int titleId) {
        final ContextMenuBuilder menu = contextMenu(position);
        final String title = app.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // Compares against the string resource in the current locale, and returns the first
            // match.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the row's context-menu item with this title; false when the menu has none. */
    boolean context(int position, int titleId) throws InterruptedException {
        final MenuItem item = contextItem(position, titleId);
        if (item == null) {
            return false;
        }
        activity.onContextItemSelected(item);
        settle(500);
        return true;
    }

    void close() {
        // Skipped when a test has already destroyed the current activity.
        if ((controller != null) && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // One more run destroys the services the page's leaving stopped. Shutdown then destroys
        // the rest, and the server stops last.
        host.run();
        host.shutdown();
        server.stop();
    }
}
