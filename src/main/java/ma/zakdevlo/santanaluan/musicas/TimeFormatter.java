/*
 * Turns a position in milliseconds into clock text, cutting it to whole seconds.
 */
package ma.zakdevlo.santanaluan.musicas;

import java.util.Locale;

/**
 * Formats a playback time for the player controls.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from one hour on; a negative time (unknown) gives "0:00".
	 */
	static String format(final int ms) {
		final int seconds = Math.max(ms, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			// For 3725000 ms: 3725 s is 1 hour, 62 % 60 = 2 minutes and 5 seconds, giving
			// "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
