/*
 * Runs the shared PageJobs checks on Audio76538 with its expected titles, texts and numbers.
 */
package com.mivorio.dev442089.app499692;

public class Audio76538Test extends PageJobs {
    public Audio76538Test() {
        super(Audio76538.class, "Audio 8", "Waves", "Waves on the shore", "Lecture", 1, 2, 3);
    }
}
