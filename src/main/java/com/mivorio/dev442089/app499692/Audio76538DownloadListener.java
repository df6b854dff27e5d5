package com.mivorio.dev442089.app499692;

final class Audio76538DownloadListener
		implements Downloader.DownloadListener {
	Audio76538DownloadListener(Audio76538 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio76538 audio;
	final AudioItem item;

	@Override
	public final void onResult(TrackData trackData) {
		// Every result, null included, goes to showTrackInfo with the item fixed at construction.
		audio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url; other failures are ignored here.
		if ((code == -3) || (code == -1)) audio.lastFailedUri = url;
	}
}
