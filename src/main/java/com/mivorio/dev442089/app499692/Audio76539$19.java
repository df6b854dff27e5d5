package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76539$19 implements Runnable
{
	final Audio76535 activity;
	
	Audio76539$19(Audio76535 audio)
	{
		activity = audio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
