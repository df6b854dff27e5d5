/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio73336TrackInfoFailedTask implements Runnable
{
    final Audio76535 owner;

    // Constructor
    Audio73336TrackInfoFailedTask( final Audio76535 owner )
    {
	this.owner = owner;
    }

    @Override
    public final void run()
    {
	owner.removeDialog( 3 );
	Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
