package com.mivorio.dev442089.app499692;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the items of one Playlist in the background. */
public class AudioService extends Service {

    /** Sent by name(); the mixed case is part of the protocol. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
