package com.mivorio.dev442089.app499692;

/** Told the tags of a track; {@code info} may be null. */
public interface TrackInfoListener {
    /**
     * Implementations must accept a null info.
     */
    void onTrackInfo(TrackInfo info);
}
