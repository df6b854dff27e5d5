/*
 * Runs the shared PageJobs checks on Audio76533 with its expected titles, texts and numbers.
 */
package com.mivorio.dev442089.app499692;

public class Audio76533Test extends PageJobs {
    public Audio76533Test() {
        super(Audio76533.class, "Audio 4", "Morning", "A short morning tone", "Evening", 2, 3, -1);
    }
}
