package com.lanvirel.slap.sounds;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", e.g. 75000 gives "1:15"; zero or negative gives "0:00".
	 */
	public static String format(int ms) {
		if (ms <= 0) {
			return "0:00";
		}
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
