package com.mivorio.dev442089.app499692;

final class Audio76537$16 implements PlaylistCallbacks.PlaylistCallback {
	final Audio76537 audio;
	final AudioItem paramItem0;

	Audio76537$16(Audio76537 arg1, AudioItem arg2) {
		super();
		audio = arg1;
		paramItem0 = arg2;
		
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio76537.access$3300(audio, paramItem0, result);
	}

	@Override
	public final void onError(String error, int responseCode) {
		// Only response codes -3 and -1 record the error text; other codes are ignored.
		if(responseCode == -3 || responseCode == -1) {
			audio.lastError = error;
		}
	}
}
