package com.mivorio.dev442089.app499692;

	/**
	 * Fills the activity's track info fields with the result for a single item, then shows dialog
	 * 2 in place of dialog 3.
	 */
	final class Audio76542$17 implements TrackInfoListener
	{
		final Audio76542 activity;
		final AudioItem item;

		Audio76542$17(Audio76542 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

			@Override
			public final void onTrackInfo(TrackInfo info)
			{
				activity.removeDialog(3);
				activity.clearTrackInfo();
				activity.infoTitle = item.title;
				
				// A null result gives empty artist, album and genre, but the title and description
				// still come from the item.
				if (info != null) {
					activity.infoArtist = info.artist;
					activity.infoAlbum = info.album;
					activity.infoGenre = info.genre;
				} else {
					activity.infoArtist = "";
					activity.infoAlbum = "";
					activity.infoGenre = "";
				}
				activity.infoComment = "";
				activity.infoDescription = item.description;
				activity.updateTrackInfo();
				activity.showTrackInfo = true;
				// The request is stopped before the dialog is shown, so a late result cannot run
				// this a second time.
				activity.stopTrackInfoRequest();
				activity.showDialog(2);
			}
	}
