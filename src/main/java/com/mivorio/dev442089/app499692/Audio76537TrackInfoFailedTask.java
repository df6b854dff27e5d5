/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast on
 * the activity.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76537TrackInfoFailedTask implements Runnable {
	final Audio76535 audio;

	Audio76537TrackInfoFailedTask(Audio76535 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
