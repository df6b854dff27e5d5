/*
 * Reports a failed track-info lookup on the activity: it removes dialog 3 and then shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

	final class Audio76542TrackInfoFailedTask implements Runnable
	{
		final Audio76535 activity;

		Audio76542TrackInfoFailedTask(Audio76535 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
