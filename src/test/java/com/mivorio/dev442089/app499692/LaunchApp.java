package com.mivorio.dev442089.app499692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.AudioHttpServer;

/**
 * The start: opens a page under Robolectric, the app's host, as the launcher does, with the
 * stand-in server running. It plays the host's part (runs the services the app starts or binds,
 * gives MediaPlayer the media info of what it plays), then does what the options ask, prints the
 * view tree and what the page showed, and writes a screenshot to target/PAGE.png.
 *
 * mvn -q test -Dtest=LaunchApp -Dpage=Audio76535 [-Dactions=row:2,click:pause,menu:refresh,context:1:Share]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    private static final String PLAYER = "com.mivorio.dev442089.app499692.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Test
    public void launch() throws Exception {
        final String page = System.getProperty("page", "Audio76535");
        final String actions = System.getProperty("actions", "");
        final AudioHttpServer server = AudioHttpServer.startFromSetting(
                new File("src/test/resources/standin"), "live.wav");
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
            host.bindable(AudioService.class, PLAYER + "audio.action.START");
            host.bindable(AudioCacheService.class);

            final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, app.getPackageName() + "." + page);
            final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
            final Activity activity = controller.setup().visible().get();
            settle(1000);
            System.out.println("== opened " + page + ": " + activity.getTitle());

            for (String action : actions.split(",")) {
                if (!action.isEmpty()) {
                    act(activity, action.split(":", 3));
                    settle(1500);
                }
            }
            System.out.println("== view tree");
            print(activity.getWindow().getDecorView(), "");
            screenshot(activity, new File("target/" + page + ".png"));
            controller.pause().stop().destroy();
            host.run();
        } finally {
            host.shutdown();
            server.stop();
        }
    }

    /** Lets the services, the stand-in and the page's timers run for a while. */
    private void settle(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 50; i++) {
            host.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private void act(Activity activity, String[] action) {
        System.out.println("== " + String.join(":", action));
        switch (action[0]) {
            case "click":
                activity.findViewById(id(action[1])).performClick();
                break;
            case "row":
                row(activity, Integer.parseInt(action[1])).performClick();
                break;
            case "menu":
                activity.onOptionsItemSelected(new RoboMenuItem(id(action[1])));
                break;
            case "context":
                final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(activity, Integer.parseInt(action[1])).createContextMenu(menu);
                for (int i = 0; i < menu.size(); i++) {
                    System.out.println("   context item: " + menu.getItem(i).getTitle());
                    if (menu.getItem(i).getTitle().toString().equals(action[2])) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action[0]);
        }
        report();
    }

    private void report() {
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView(), "     ");
        }
        final Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null) {
            System.out.println("   started: " + started + " " + started.getExtras());
        }
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private static View row(Activity activity, int position) {
        final ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        return list.getChildAt(position);
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() > 0) {
            try {
                line += " #" + app.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        final View root = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }
}
