/*
 * Converts between milliseconds and ticks of 10000 per millisecond, where millisecond 0 is tick
 * 621355968000000000.
 */
package tv.dyndns.piet5211.rempotatoclient.util;

public class TimeUtils {
	public static long ticksToUnixMillis(long ticks) {
		return (ticks - 621355968000000000L) / 10000;
	}

	public static long unixMillisToTicks(long millis) {
		return 621355968000000000L + millis * 10000;
	}
}
