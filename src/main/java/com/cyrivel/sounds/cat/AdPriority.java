/*
 * Holds one priority constant, zero, and allows no instances.
 */
package com.cyrivel.sounds.cat;

/**
 * Stand-in for the ad networks' priorities: no ad network is built into this app.
 */
final class AdPriority {
	static final int DEFAULT = 0;

	private AdPriority() {
	}
}
