/*
 * Declares the callback through which a cache reports each record's status change, keyed by url.
 */
package com.cyrivel.sounds.cat;

/**
 * The cache events that AudioCacheService takes: its Listener is told of each status change of a record.
 */
public interface CacheEventListener {

	interface Listener {
		void onStatusChanged(String url, CacheItem.Status status);
	}
}
