package com.mivorio.dev442089.app499692;

final class Audio76539$18
	implements Runnable
{

	final Audio76539 activity;
	final AudioItem audioItem;

	Audio76539$18(Audio76539 audio, AudioItem item)
	{
		activity = audio;
		audioItem = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the title and description; all other track fields are cleared.
		activity.removeDialog(3);
		Audio76539.hideServiceDialogs(activity);
		Audio76539.lockOrientation(activity);
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		// Saved info is cleared before the new dialog opens so stale details aren't restored.
		Audio76539.removeSavedInfo(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
