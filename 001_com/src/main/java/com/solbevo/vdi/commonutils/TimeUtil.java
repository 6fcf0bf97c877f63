package com.solbevo.vdi.commonutils;

import java.util.concurrent.TimeUnit;

/**
 * Elapsed-time helpers on the monotonic clock, which wall-clock changes do not move.
 */
public final class TimeUtil {

    /**
     * Units a precision duration is given in.
     */
    public enum Units {
        MICROSECONDS(TimeUnit.MICROSECONDS, "us"),
        MILLISECONDS(TimeUnit.MILLISECONDS, "ms"),
        HOURS(TimeUnit.HOURS, "h");

        private final TimeUnit unit;
        private final String symbol;

        Units(TimeUnit unit, String symbol) {
            this.unit = unit;
            this.symbol = symbol;
        }
    }

    private TimeUtil() {
    }

    /**
     * @return milliseconds on the monotonic clock; only differences between two values mean anything
     */
    public static long getElapsedTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /**
     * @return the start of a precision duration, to pass to {@link #getPrecisionDuration}
     */
    public static long getPrecisionDurationStart() {
        return System.nanoTime();
    }

    /**
     * @param start a value of {@link #getPrecisionDurationStart()}
     * @return the time since start in the given units, truncated
     */
    public static long getPrecisionDuration(long start, Units units) {
        return units.unit.convert(System.nanoTime() - start, TimeUnit.NANOSECONDS);
    }

    /**
     * @return the time since start in the given units with the unit symbol, e.g. "1520 us"
     */
    public static String getPrecisionDurationAsString(long start, Units units) {
        return getPrecisionDuration(start, units) + " " + units.symbol;
    }
}
