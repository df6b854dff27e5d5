/*
 * Runnable that removes the activity's dialog 3 and then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76536TrackInfoFailedTask implements Runnable {
    final Audio76535 activity;

    Audio76536TrackInfoFailedTask(final Audio76535 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
