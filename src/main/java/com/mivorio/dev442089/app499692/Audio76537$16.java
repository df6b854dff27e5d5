package com.mivorio.dev442089.app499692;

final class Audio76537$16 implements Downloader.DownloadListener {
	final Audio76535 audio;
	final AudioItem paramItem0;

	Audio76537$16(Audio76535 arg1, AudioItem arg2) {
		super();
		audio = arg1;
		paramItem0 = arg2;
		
	}

	@Override
	public final void onResult(TrackData result) {
		audio.showTrackInfo(paramItem0, result);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Only response codes -3 and -1 record the error text; other codes are ignored.
		if(responseCode == -3 || responseCode == -1) {
			audio.lastFailedUrl = error;
		}
	}
}
