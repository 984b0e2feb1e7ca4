/*
 * Gives each call the next int from one atomic counter shared by all threads, starting at 1.
 */
package nl.ixvarex.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids, e.g. PendingIntent request codes, that are unique within the process.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    public static int next() {
        return lastId.incrementAndGet();
    }
}
