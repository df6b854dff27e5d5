package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76538$19
		implements Runnable {
	Audio76538$19(Audio76538 audio) {
		this.audio = audio;
	}

	final Audio76538 audio;

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
