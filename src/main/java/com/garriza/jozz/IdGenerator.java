package com.garriza.jozz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on each call, for request codes that must not repeat.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

    static int next() {
        return lastId.incrementAndGet();
    }
}
