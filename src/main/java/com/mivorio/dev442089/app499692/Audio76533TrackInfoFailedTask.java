package com.mivorio.dev442089.app499692;

import android.widget.Toast;

/**
 * Failure path. It leaves pendingItem, metadataTask and every track field as they were.
 */
final class Audio76533TrackInfoFailedTask implements Runnable {
    final Audio76533 audio;

    Audio76533TrackInfoFailedTask(Audio76533 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
