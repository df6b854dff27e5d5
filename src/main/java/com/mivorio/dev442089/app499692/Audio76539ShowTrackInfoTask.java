/*
 * Runnable that opens dialog 2 for one item with no fetched tags: it removes dialog 3, clears the
 * pending item and task, and keeps only the item's title and description.
 */
package com.mivorio.dev442089.app499692;

final class Audio76539ShowTrackInfoTask
	implements Runnable
{

	final Audio76535 activity;
	final AudioItem audioItem;

	Audio76539ShowTrackInfoTask(Audio76535 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingItem = null;
		activity.pendingTask = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
