package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76541$19 implements Runnable {
	final Audio76535 audio;
	Audio76541$19(Audio76535 playlistactivity) {
		audio = playlistactivity;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a long toast; the track fields are left unchanged and no info
		// dialog is opened.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
