package com.mivorio.dev442089.app499692;

import android.content.Context;

/** STAND-IN: the podcast settings have no settings screen in this app; the player type is STREAM. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The context is not read; every caller gets STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
