/*
 * Plain holder for a stream's listener counts, status, bitrate and song title, which
 * StreamMetadataTask.parse fills and a Callback receives; empty() hands out one shared blank
 * instance.
 */
package com.cyrivel.sounds.cat;

/** What is known about a track: a live stream's listener statistics and its current song title. */
public class StreamMetadata {

	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int status, currentListeners, peakListeners, maxListeners, uniqueListeners, bitrate;

	/**
	 * Set directly by StreamMetadataTask.parse; getSongTitle reads null as an empty string.
	 */
	String songTitle = "";

	public String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}

	/** The one shared instance meaning "no metadata"; callers compare with it by reference. */
	public static StreamMetadata empty() {
		return EMPTY;
	}

	/** Receives a task's result on the main thread. */
	public interface Callback {
		void onResult(StreamMetadata result);
	}
}
