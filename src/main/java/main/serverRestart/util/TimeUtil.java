/*
 * Converts clock times into server ticks at 20 per second, and ticks back into minute and second
 * parts.
 */
package main.serverRestart.util;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;

public final class TimeUtil {
    private TimeUtil() {}

    public static long fixedTimeDelayTicks(String fixedTimeHHmm, ZoneId zoneId) {
        LocalTime target = LocalTime.parse(fixedTimeHHmm);
        LocalTime now = LocalTime.now(zoneId);

        long seconds = Duration.between(now, target).getSeconds();
        // A target already passed today rolls to tomorrow: now 23:00, target 01:00 gives -79200 +
        // 86400 = 7200 s.
        if (seconds < 0) seconds += 24 * 60 * 60;
        return seconds * 20L;
    }

    public static int minutesFromTicks(long ticks) {
        return (int) (ticks / (20L * 60L));
    }

    public static int secondsFromTicks(long ticks) {
        // Seconds left after whole minutes, e.g. 1500 ticks is 75 s, giving 15.
        return (int) ((ticks / 20L) % 60L);
    }

    public static String twoDigits(int value) {
        return String.format("%02d", Math.max(0, value));
    }
}
