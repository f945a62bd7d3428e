/*
 * Null-safe equality helper: equal(null, null) is true, and equal(null, x) is false for any
 * non-null x.
 */
package com.cyrivel.sounds.cat;

/** Null-safe object helpers. */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Whether a and b are both null or equal. */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
