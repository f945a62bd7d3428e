/*
 * Reads the playback mode from the default shared preferences under the key playback_mode.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;
import android.preference.PreferenceManager;

/** Reads the playback preferences from the app's default shared preferences. */
public final class PodcastPreferences {
	public static final String KEY_PLAYBACK_MODE = "playback_mode";

	private PodcastPreferences() {
	}

	/** The stored PlaybackMode, STREAM when none is stored. */
	public static PlaybackMode getPlaybackMode(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYBACK_MODE, null);
		// A stored name that is not a PlaybackMode constant makes valueOf throw
		// IllegalArgumentException.
		return name != null ? PlaybackMode.valueOf(name) : PlaybackMode.STREAM;
	}
}
