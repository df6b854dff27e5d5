/*
 * Hands out request codes 1000, 1001 and so on from an atomic counter, so concurrent callers get
 * distinct values.
 */
package com.mivorio.dev442089.app499692;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for pending intents. */
final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
