/*
 * Runnable that removes dialog 3 and shows a long toast, with the activity as its context, saying
 * track info could not be obtained.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76535TrackInfoFailedTask implements Runnable {
    final Audio76535 audio;

    Audio76535TrackInfoFailedTask(Audio76535 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
