package com.mivorio.dev442089.app499692;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN: this app has no ad network, so there is never an ad to load and the ad area stays
 * hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    /**
     * Hides the container instead of filling it, so the ad area takes no space; a null container
     * is ignored.
     */
    static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Clears any "ad shown" state; there is none without an ad network. */
    static void reset() {
    }
}
