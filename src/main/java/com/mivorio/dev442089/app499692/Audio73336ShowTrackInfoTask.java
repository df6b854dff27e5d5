/*
 * Fallback that opens dialog 2 for an item with no fetched tags, after removing dialog 3 and
 * clearing the owner's pending item and task; artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev442089.app499692;

final class Audio73336ShowTrackInfoTask implements Runnable
{
    final Audio76535 owner;
    final AudioItem item;

    // Constructor
    Audio73336ShowTrackInfoTask( final Audio76535 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void run()
    {
	owner.removeDialog( 3 );
	owner.pendingItem = null;
	owner.pendingTask = null;
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.trackInfoScrollY = 0;
	owner.showingTrackInfo = true;
	owner.showDialog( 2 );
    }
}
