package com.mivorio.dev442089.app499692;

/**
 * Track info download callback bound to one owner and item; results go to the owner and the uri of
 * some failures is kept.
 */
final class Audio73336DownloadListener implements Downloader.DownloadListener
{
    /**
     * Both references are fixed at construction, so one listener serves exactly one item.
     */
    final Audio76535 owner;
    final AudioItem item;

    // Constructor
    Audio73336DownloadListener( final Audio76535 owner, final AudioItem item )
    {
	this.owner = owner;
	this.item = item;
    }

    @Override
    public final void onResult( final TrackData trackData )
    {
	// Every result, null included, goes to showTrackInfo with this listener's item.
	owner.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError( final String url, int errorCode )
    {
	// Only error codes -3 and -1 store the url; other errors leave lastFailedUrl
	// unchanged.
	if( ( errorCode == -3 ) || ( errorCode == -1 ) )
	{
	    owner.lastFailedUrl = url;
	}
    }
}
