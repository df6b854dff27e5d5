/*
 * Takes a track info result for one item and shows it on the owner in dialog 2, first removing
 * dialog 3 and clearing the pending item; the pending task is cleared just before the dialog
 * opens.
 */
package com.mivorio.dev442089.app499692;

final class Audio73336TrackInfoListener implements TrackInfoListener
{
    final Audio76535 owner;
    final AudioItem item;

    // Constructor
    Audio73336TrackInfoListener( final Audio76535 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
	owner.removeDialog( 3 );
	owner.pendingItem = null;
	owner.trackInfoTitle = item.title;
	// A null TrackInfo still shows the dialog, with empty artist, album and year fields.
	if( trackInfo != null )
	{
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	}
	else
	{
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	// The shoutcast text is emptied on every call, whatever the result.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.pendingTask = null;
	owner.showDialog( 2 );
    }
}
