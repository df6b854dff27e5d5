package com.mivorio.dev442089.app499692;

/**
 * Fallback with no track info: uses only the item's title and description and still opens dialog
 * 2.
 */
final class Audio73336$18 implements Runnable
{
    final Audio73336 owner;
    final AudioItem item;

    // Constructor
    Audio73336$18( final Audio73336 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run()
    {
	owner.removeDialog( 3 );
	Audio73336.access$5300( owner );
	Audio73336.access$5500( owner );
	owner.infoTitle = item.title;
	owner.infoArtist = "";
	owner.infoAlbum = "";
	owner.infoGenre = "";
	owner.infoNotes = "";
	owner.infoDescription = item.description;
	Audio73336.access$5100( owner );
	owner.trackInfoAvailable = true;
	owner.showDialog( 2 );
    }
}
