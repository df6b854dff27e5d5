package com.mivorio.dev442089.app499692;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the audio pages: sets the page's layout and toolbar, and offers Up to a parent
 * screen when one exists. The analytics labels are only logged (no analytics service in this app)
 * and the toolbar swatch is the theme's colorPrimary (no palette here): both are stand-ins.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Tells whether the page's parent screens can be reached with the given navigation style. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(Context context, String style) {
            // Reachable only when the style equals the navigation_style string resource.
            return context.getString(R.string.navigation_style).equals(style);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from API 21.
        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // The layout must be set before the toolbar can be found in it.
        setContentView();
        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // When the layout has no toolbar, the action bar from the theme, if any, stays in
            // place.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        // The Up arrow is shown only when the page allows it and one of its parent class names
        // resolves.
        if ((actionBar != null) && isParentReachable() && (getParentClass() != null)) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Log.i(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Posted, so subclasses get the colour after creation has finished. The -1 means there is
        // no text colour.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.getAttrColor(MivorioActivity.this, R.attr.colorPrimary), -1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules the load again, one second later.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed on pause, so a page left within a second of resuming loads nothing.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail pages ignore their parent and Up only closes them. Otherwise CLEAR_TOP
            // returns to an existing parent instance and drops the pages above it.
            final Class<?> parent = isDetailActivity() ? null : getParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs whether or not a parent was started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first class of getParentClassNamesArray() that exists, or null. */
    private Class<?> getParentClass() {
        // The first name that resolves wins, and names that do not resolve are skipped. An empty
        // array gives null.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    /** The page sets its layout here. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Adds the menu items all pages share (none in this app). */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
        // An overload, not the framework callback. The inflater and addSharedItems are ignored.
        return super.onCreateOptionsMenu(menu);
    }

    /** Called about a second after the page resumes, to load its ad (no ad network here). */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour once known; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** True when the base should tint the status bar with colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** True when Up just closes the page. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }
}
