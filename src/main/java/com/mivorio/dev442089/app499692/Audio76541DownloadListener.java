/*
 * Download callback for one item that hands a TrackData result, together with that item, to the
 * activity's showTrackInfo, and stores the url of some failures in lastFailedUrl.
 */
package com.mivorio.dev442089.app499692;

final class Audio76541DownloadListener implements Downloader.DownloadListener {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541DownloadListener(Audio76535 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackData result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 record the url; other codes are ignored.
		if (code == -3 || code == -1)
			audio.lastFailedUrl = url;
	}
}
