/*
 * Reads the page name and a comma-separated action list from system properties and opens that page
 * through PageDriver. It reports what the page showed once after opening and again after each
 * action, then prints the visible view tree and renders the decor view to a PNG file. act, report,
 * id and print all read the driver's activity and application, so they only work between open and
 * close, and close runs in the finally block even when an action throws.
 */
package com.mivorio.dev442089.app499692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
    /**
     * Set at the start of launch; every helper below reads the activity, the application or the
     * host through it.
     */
    private PageDriver driver;

    @Test
    public void launch() throws Exception {
        final String page = System.getProperty("page", "Audio76535");
        final String actions = System.getProperty("actions", "");
        // The property is a simple class name that is appended to the package prefix, so
        // "Audio76535" loads com.mivorio.dev442089.app499692.Audio76535; asSubclass throws
        // ClassCastException when that class is not an Activity.
        driver = new PageDriver(Class.forName(PageDriver.P + page).asSubclass(Activity.class));
        try {
            final Activity activity = driver.open();
            System.out.println("== opened " + page + ": " + activity.getTitle());
            report();
            // An empty property splits into one empty string, and ",," leaves empty entries
            // between the commas; the isEmpty check skips both.
            for (String action : actions.split(",")) {
                if (!action.isEmpty()) {
                    // The limit of 3 keeps any colons inside a context item's title, so
                    // "context:1:A:B" gives ["context", "1", "A:B"].
                    act(action.split(":", 3));
                    // One second of services, looper and timers before reporting, so that toasts,
                    // dialogs and started activities caused by the action are there to be seen.
                    driver.settle(1000);
                    report();
                }
            }
            System.out.println("== view tree");
            print(activity.getWindow().getDecorView(), "");
            screenshot(activity, new File("target/" + page + ".png"));
        } finally {
            driver.close();
        }
    }

    private void act(String[] action) throws InterruptedException {
        System.out.println("== " + String.join(":", action));
        // Each action needs its second part and "context" also needs a third; a shorter action
        // throws ArrayIndexOutOfBoundsException.
        switch (action[0]) {
            case "click":
                driver.click(id(action[1]));
                break;
            case "row":
                driver.tapRow(Integer.parseInt(action[1]));
                break;
            case "menu":
                driver.menu(id(action[1]));
                break;
            case "context":
                // Every item of the row's context menu is printed, and every item whose title
                // equals the third part is selected; a title that matches nothing only prints the
                // list.
                final ContextMenuBuilder menu = driver.contextMenu(Integer.parseInt(action[1]));
                for (int i = 0; i < menu.size(); i++) {
                    System.out.println("   context item: " + menu.getItem(i).getTitle());
                    if (menu.getItem(i).getTitle().toString().equals(action[2])) {
                        driver.activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action[0]);
        }
    }

    private void report() {
        // Resetting after printing means the next report shows only the toasts that came after
        // this one.
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            System.out.println("   dialog:");
            print(dialog.getWindow().getDecorView(), "     ");
        }
        // Each call takes one intent off the application's queue of started activities, so a
        // report prints at most one of them and never the same one twice.
        final Intent started = shadowOf(driver.app).getNextStartedActivity();
        if (started != null) {
            System.out.println("   started: " + started + " " + started.getExtras());
        }
    }

    /**
     * getIdentifier returns 0 for a name that is not an id resource of the app's package.
     */
    private int id(String name) {
        return driver.app.getResources().getIdentifier(name, "id", driver.app.getPackageName());
    }

    private void print(View view, String indent) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        // Ids that are not positive, such as View.NO_ID (-1), are left out; an id with no resource
        // entry makes the lookup throw, and the catch leaves the line without a name.
        if (view.getId() > 0) {
            try {
                line += " #" + driver.app.getResources().getResourceEntryName(view.getId());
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
        // createBitmap rejects a zero width or height, so a decor view that was never laid out
        // still gets a 1×1 image.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getPath());
    }
}
