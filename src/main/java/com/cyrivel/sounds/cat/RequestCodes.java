/*
 * Process-wide counter that gives 1, 2, 3 and so on at successive calls, atomic so concurrent
 * callers never get the same code.
 */
package com.cyrivel.sounds.cat;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new PendingIntent request code at each call. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
