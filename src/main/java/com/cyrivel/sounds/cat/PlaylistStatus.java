/*
 * States of the playlist manager grouped by phase (loading, expanding, saving), with UNKNOWN
 * before any of them.
 */
package com.cyrivel.sounds.cat;

/** Where the playlist manager is in loading, expanding or saving a playlist. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
