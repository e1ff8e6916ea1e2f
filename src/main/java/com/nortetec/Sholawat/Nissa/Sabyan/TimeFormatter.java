/*
 * Formats milliseconds as minutes and seconds.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import java.util.Locale;

/**
 * Formats a playback time for the time views.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	// Milliseconds as m:ss, for example 75000 as 1:15; a negative time shows 0:00.
	static String format(int millis) {
		// Fractions are dropped, so 1999 shows 0:01. Minutes never roll into hours, so 3600000
		// shows 60:00.
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
