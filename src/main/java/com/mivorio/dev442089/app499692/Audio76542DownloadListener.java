/*
 * Relays a downloader's outcome for one item to the activity: a result goes to showTrackInfo with
 * that item, and only some error states leave their url in lastFailedUrl.
 */
package com.mivorio.dev442089.app499692;

	final class Audio76542DownloadListener implements Downloader.DownloadListener
	{
		final Audio76535 activity;
		final AudioItem item;

		Audio76542DownloadListener(Audio76535 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackData trackData)
		{
			activity.showTrackInfo(item, trackData);
		}

		@Override
		public final void onError(String url, int state)
		{
			// Only states -3 and -1 store the url; every other state is ignored.
			if (state == -3 || state == -1)
			{
				activity.lastFailedUrl = url;
			}
		}
	}
