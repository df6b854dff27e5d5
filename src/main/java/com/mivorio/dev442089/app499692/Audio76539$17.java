package com.mivorio.dev442089.app499692;

final class Audio76539$17 implements TrackInfoListener
{
	final Audio76539 activity;
	final AudioItem audioItem;
	
	Audio76539$17(Audio76539 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is dismissed before dialog 2, the track info dialog, is shown.
		activity.removeDialog(3);
		Audio76539.hideServiceDialogs(activity);
		activity.trackTitle = audioItem.title;
		// With no track info, the artist, album and year fields are blanked so values from an
		// earlier track don't remain.
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		Audio76539.removeSavedInfo(activity);
		activity.showingTrackInfo = true;
		// Orientation is locked while the info dialog is shown.
		Audio76539.lockOrientation(activity);
		activity.showDialog(2);
	}
}
