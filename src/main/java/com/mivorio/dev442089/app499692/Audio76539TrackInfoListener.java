/*
 * Takes a track info result for one item and shows it in the activity's dialog 2, after removing
 * dialog 3 and clearing the pending item.
 */
package com.mivorio.dev442089.app499692;

final class Audio76539TrackInfoListener implements TrackInfoListener
{
	final Audio76535 activity;
	final AudioItem audioItem;
	
	Audio76539TrackInfoListener(Audio76535 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		// A null result empties artist, album and year so no earlier item's values remain.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// pendingTask is cleared last, after showingTrackInfo is set.
		activity.pendingTask = null;
		activity.showDialog(2);
	}
}
