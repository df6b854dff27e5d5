package com.mivorio.dev442089.app499692;

/** The tags of a track, as the track info fragments read them. */
public final class TrackInfo {
    /**
     * Each field stays null until a reader sets it.
     */
    public String artist;
    public String album;
    public String year;
}
