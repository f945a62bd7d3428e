/*
 * Turns milliseconds into a clock string, truncating partial seconds: 65400 ms is 65 s and gives
 * "1:05", while 3600000 ms has one hour and gives "1:00:00".
 */
package com.cyrivel.sounds.cat;

import java.util.Locale;

/** Formats a time in ms as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormat {
	private TimeFormat() {
	}

	public static String format(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600, minutes = seconds / 60 % 60;
		return hours > 0
				? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
				: String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
