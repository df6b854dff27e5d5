/*
 * Runs the shared PageJobs checks on Audio76535 with its expected titles, texts and numbers.
 */
package com.mivorio.dev442089.app499692;

public class Audio76535Test extends PageJobs {
    public Audio76535Test() {
        super(Audio76535.class, "Audio 5", "Bells", "Bells ringing", "Rain", 2, 3, 4);
    }
}
