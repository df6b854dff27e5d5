package com.mivorio.dev442089.app499692;

final class Audio76541$16 implements Downloader.DownloadListener {
	final Audio76535 audio;
	final AudioItem item;
	Audio76541$16(Audio76535 playlistactivity, AudioItem audioitem) {
		audio = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackData playlistresult)
	{
		audio.showTrackInfo(item, playlistresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message as the error; other codes are ignored.
		if (i == -3 || i == -1)
			audio.lastFailedUrl = s;
	}
}
