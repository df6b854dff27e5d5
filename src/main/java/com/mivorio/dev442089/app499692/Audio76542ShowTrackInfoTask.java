package com.mivorio.dev442089.app499692;

	/**
	 * Shows the item's title and description with the other fields empty; its steps match the
	 * null-info path of Audio76542TrackInfoListener.
	 */
	final class Audio76542ShowTrackInfoTask implements Runnable
	{
		final Audio76535 activity;
		final AudioItem item;

		Audio76542ShowTrackInfoTask(Audio76535 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.pendingItem = null;
			activity.pendingTask = null;
			activity.trackInfoTitle = item.title;
			// Artist, album, year and the shoutcast field are overwritten with empty strings, so
			// nothing from an earlier item shows in dialog 2.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// Dialog 2 always opens scrolled to the top.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
