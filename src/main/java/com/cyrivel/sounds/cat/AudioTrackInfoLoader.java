/*
 * Only declares the Listener through which a lookup reports either a track-info result or an error
 * message with a response code; it cannot be instantiated.
 */
package com.cyrivel.sounds.cat;

/**
 * Holds the listener through which a track-info lookup reports to the screen.
 */
final class AudioTrackInfoLoader {
	interface Listener {
		void onTrackInfo(AudioTrackInfo trackInfo);

		void onTrackInfoError(String message, int responseCode);
	}

	private AudioTrackInfoLoader() {
	}
}
