package com.mivorio.dev442089.app499692;

/**
 * On track info load, closes dialog 3, fills the owner's info fields and opens dialog 2.
 */
final class Audio73336$17 implements TrackInfoListener
{
    final Audio73336 owner;
    final AudioItem item;

    // Constructor
    Audio73336$17( final Audio73336 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded( final TrackInfo trackInfo )
    {
	owner.removeDialog( 3 );
	Audio73336.access$5300( owner );
	owner.infoTitle = item.title;
	// A null TrackInfo still shows the dialog, with empty artist, album and genre fields.
	if( trackInfo != null )
	{
	    owner.infoArtist = trackInfo.artist;
	    owner.infoAlbum = trackInfo.album;
	    owner.infoGenre = trackInfo.genre;
	}
	else
	{
	    owner.infoArtist = "";
	    owner.infoAlbum = "";
	    owner.infoGenre = "";
	}
	owner.infoNotes = "";
	owner.infoDescription = item.description;
	Audio73336.access$5100( owner );
	// Set before showDialog(2) so the dialog is created with the info available.
	owner.trackInfoAvailable = true;
	Audio73336.access$5500( owner );
	owner.showDialog( 2 );
    }
}
