/*
 * Single-value enum; PodcastPreferences falls back to STREAM when no mode is stored.
 */
package com.cyrivel.sounds.cat;

/** How the player gets a sound; the app only streams (plays the source as it is). */
public enum PlaybackMode {
	STREAM
}
