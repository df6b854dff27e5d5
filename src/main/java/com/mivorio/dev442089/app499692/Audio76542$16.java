package com.mivorio.dev442089.app499692;

	/**
	 * Download callback bound to one activity and one audio item.
	 */
	final class Audio76542$16 implements TrackDataDownloader.DownloadListener
	{
		final Audio76542 activity;
		final AudioItem item;

		Audio76542$16(Audio76542 pthis, AudioItem item)
		{
			this.activity = pthis;
			this.item = item;
		}

		@Override
		public final void onTrackData(TrackData trackData)
		{
			activity.applyTrackData(item, trackData);
		}

		@Override
		public final void onStatus(String message, int state)
		{
			// Only states -3 and -1 store the message; every other state is ignored.
			if (state == -3 || state == -1)
			{
				activity.statusMessage = message;
			}
		}
	}
