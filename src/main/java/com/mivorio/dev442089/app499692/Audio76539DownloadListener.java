package com.mivorio.dev442089.app499692;

final class Audio76539DownloadListener implements Downloader.DownloadListener
{
	final Audio76535 activity;
	final AudioItem audioItem;
	
	Audio76539DownloadListener(Audio76535 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onResult(TrackData track)
	{
		// Any result, including null, is handed to showTrackInfo along with the item given at
		// construction.
		activity.showTrackInfo(audioItem, track);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only error codes -1 and -3 keep the url, as lastFailedUrl; other errors are ignored.
		if (error == -1 || error == -3) activity.lastFailedUrl = url;
	}
}
