/*
 * Hands out ascending ints from one process-wide AtomicInteger.
 */
package com.mivorio.dev712412.app984435;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents; each code is new for as long as the process lives.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first call returns 1; incrementAndGet gives concurrent callers distinct values.
        return lastId.incrementAndGet();
    }
}
