package com.cytabex.appssinhala;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide request codes and notification ids, each one new.
 */
public final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
