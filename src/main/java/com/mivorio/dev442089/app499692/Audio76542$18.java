package com.mivorio.dev442089.app499692;

	/**
	 * Shows the item's title and description with the other fields empty; its steps match the
	 * null-info path of Audio76542$17.
	 */
	final class Audio76542$18 implements Runnable
	{
		final Audio76542 activity;
		final AudioItem item;

		Audio76542$18(Audio76542 pthis, AudioItem item)
		{
			activity = pthis;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.stopTrackInfoRequest();
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoDescription = item.description;
			activity.updateTrackInfo();
			activity.showTrackInfo = true;
			activity.showDialog(2);
		}
	}
