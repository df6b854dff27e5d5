/*
 * Takes a track-info lookup result for one item and shows it on the activity. It clears the
 * pending item and task, fills the track-info fields from the item and the result, resets the
 * scroll offset, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev442089.app499692;

	final class Audio76542TrackInfoListener implements TrackInfoListener
	{
		final Audio76535 activity;
		final AudioItem item;

		Audio76542TrackInfoListener(Audio76535 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

			@Override
			public final void onTrackInfo(TrackInfo info)
			{
				activity.removeDialog(3);
				activity.pendingItem = null;
				activity.trackInfoTitle = item.title;
				
				// A null result gives empty artist, album and year, but the title and description
				// still come from the item.
				if (info != null) {
					activity.trackInfoArtist = info.artist;
					activity.trackInfoAlbum = info.album;
					activity.trackInfoYear = info.year;
				} else {
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
				}
				// A track-info result never carries shoutcast text, so that field is emptied on
				// both paths.
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.pendingTask = null;
				activity.showDialog(2);
			}
	}
