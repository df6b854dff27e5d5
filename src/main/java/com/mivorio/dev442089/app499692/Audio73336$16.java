package com.mivorio.dev442089.app499692;

/**
 * Playlist callback bound to one owner and item; results go to the owner and some errors are kept
 * as its message.
 */
final class Audio73336$16 implements Downloader.DownloadListener
{
    final Audio76535 owner;
    final AudioItem item;

    // Constructor
    Audio73336$16( final Audio76535 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onResult( final TrackData playlistResult )
    {
	owner.showTrackInfo(item, playlistResult);
    }

    @Override
    public final void onError( final String error, int errorCode )
    {
	// Only error codes -3 and -1 store a message; other errors leave lastFailedUrl
	// unchanged.
	if( ( errorCode == -3 ) || ( errorCode == -1 ) )
	{
	    owner.lastFailedUrl = error;
	}
    }
}
