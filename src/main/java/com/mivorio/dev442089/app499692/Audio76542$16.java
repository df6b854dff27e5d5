package com.mivorio.dev442089.app499692;

	/**
	 * Download callback bound to one activity and one audio item.
	 */
	final class Audio76542$16 implements Downloader.DownloadListener
	{
		final Audio76535 activity;
		final AudioItem item;

		Audio76542$16(Audio76535 pthis, AudioItem item)
		{
			this.activity = pthis;
			this.item = item;
		}

		@Override
		public final void onResult(TrackData trackData)
		{
			activity.showTrackInfo(item, trackData);
		}

		@Override
		public final void onError(String message, int state)
		{
			// Only states -3 and -1 store the message; every other state is ignored.
			if (state == -3 || state == -1)
			{
				activity.lastFailedUrl = message;
			}
		}
	}
