/*
 * Holds the mutable state of one cache record: every field is public, and a new record starts as
 * NONE with an empty filename.
 */
package com.cyrivel.sounds.cat;

/**
 * One record of the audio cache: the state and the local file of one source key.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	public Status status = Status.NONE;
	/*
	 * The name of the downloaded file inside the cache folder, or "" when there is none.
	 */
	public String filename = "";
	public boolean pinned;
	public boolean autoDelete;
	public int priority;
	/*
	 * The stored playback position in ms.
	 */
	public int position;

	/**
	 * Returns a new record on each call, so callers never share one.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
