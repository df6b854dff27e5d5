/*
 * Runnable that removes the activity's dialog 3 and then reports the failure with the
 * unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev442089.app499692;

import android.widget.Toast;

final class Audio76526TrackInfoFailedTask
  implements Runnable
{
  final Audio76535 activity;

  Audio76526TrackInfoFailedTask(Audio76535 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
