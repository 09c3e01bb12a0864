/*
 * Supplies a nanosecond reading derived from System.currentTimeMillis that absorbs jumps in the
 * wall clock. In ASYNC mode the constructor starts a ClockUpdaterThread that runs sampleLoop,
 * which refreshes the volatile cachedNanos every TICK_MILLIS, and getNanoTime just reads it. In
 * any other mode getNanoTime computes the value on each call from two atomic clocks, which are
 * created only in that mode. The logger is optional and set after construction, and every message
 * is skipped while it is null.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.AtomicLongImpl;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.IAtomicLong;

class NanoTimeClock {

    static final long SAMPLE_MILLIS = 10;
    static final long TICK_MILLIS = SAMPLE_MILLIS;
    /**
     * Used only by sampleLoop: a step forward larger than this is treated as a clock jump.
     */
    static final long MAX_JUMP_MILLIS = 10 * 1000;
    /**
     * Used only by computeNanoTime: a step outside zero to this many milliseconds is folded into
     * the base clock.
     */
    static final long MAX_DRIFT_MILLIS = 5 * 60 * 1000;

    private ADNanoTimeAdjuster.RunType runType;
    /**
     * Reads as 0 until the sampler completes its first tick.
     */
    private volatile long cachedNanos;
    private IAtomicLong lastClock;
    private IAtomicLong baseClock;
    private AgentLogger logger;
    private static final String[] MESSAGES = {decode(""), decode(""), decode(""), decode(""), decode("")};

    NanoTimeClock(ADNanoTimeAdjuster.RunType runType) {
        this.runType = runType;
        if (runType == ADNanoTimeAdjuster.RunType.ASYNC) {
            new ClockUpdaterThread(this).start();
        } else {
            long startMillis = System.currentTimeMillis();
            baseClock = new AtomicLongImpl(startMillis);
            lastClock = new AtomicLongImpl(startMillis);
        }
    }

    long getNanoTime() {
        // In ASYNC mode the atomic clocks are null, so computeNanoTime must never be reached
        // there.
        return runType == ADNanoTimeAdjuster.RunType.ASYNC ? cachedNanos : computeNanoTime();
    }

    // Retries until both clocks have been moved forward together.
    private long computeNanoTime() {
        long currentMillis;
        long computedMillis;
        do {
            currentMillis = System.currentTimeMillis();
            long wallClockMillis = lastClock.get();
            long monotonicMillis = baseClock.get();
            // lastClock holds the previous reading, and baseClock holds the offset that is
            // subtracted from the result. For example, with base and last both at S and the
            // current time at S+500, diff is 500 and the base stays at S, giving 500 ms. If the
            // clock then drops back to S, diff is -500 and the base becomes S-500, so the result
            // is still 500 ms and not 0.
            long diffMillis = currentMillis - wallClockMillis;
            if (diffMillis >= 0 && diffMillis <= MAX_DRIFT_MILLIS) {
                computedMillis = monotonicMillis;
            } else {
                computedMillis = monotonicMillis + diffMillis;
                if (logger != null) {
                    logger.warn(String.format(MESSAGES[0], diffMillis));
                }
            }
            // When diff is in range, computed equals the base just read, so this CAS fails only if
            // another thread moved the base in the meantime.
            if (baseClock.compareAndSet(monotonicMillis, computedMillis)) {
                if (!lastClock.compareAndSet(wallClockMillis, currentMillis)) {
                    // roll the base clock back before retrying
                    if (!baseClock.compareAndSet(computedMillis, monotonicMillis) && logger != null) {
                        logger.warn(String.format(MESSAGES[1], computedMillis, wallClockMillis));
                    }
                } else {
                    break;
                }
            }
        } while (true);
        // Converts the elapsed milliseconds to nanoseconds.
        return (currentMillis - computedMillis) * 1000000;
    }

    void sampleLoop() {
        try {
            long baseMillis = System.currentTimeMillis();
            long lastMonotonicMillis = baseMillis;
            do {
                Thread.sleep(TICK_MILLIS);
                long adjustedMonotonicMillis = System.currentTimeMillis();
                // Measures how far the clock moved beyond the expected SAMPLE_MILLIS since the
                // previous tick; sleep overshoot makes small positive values normal.
                long diffMillis = adjustedMonotonicMillis - (lastMonotonicMillis + SAMPLE_MILLIS);
                if (diffMillis < 0) {
                    // A negative step is folded into the base so the cached value does not run
                    // backwards. For example, with the last reading at 1000 and a new reading of
                    // 500, diff is -510 and the base drops by 520.
                    baseMillis = adjust(diffMillis, baseMillis);
                    if (logger != null) {
                        logger.warn(String.format(MESSAGES[4], diffMillis));
                    }
                }
                else if (diffMillis > MAX_JUMP_MILLIS) {
                    // A forward jump is absorbed whole. For example, with the last reading at 1000
                    // and a new reading of 21010, diff is 20000 and the base rises by 20000, so
                    // the cached value advances by only 10 ms.
                    baseMillis = baseMillis + diffMillis;
                    if (logger != null) {
                        logger.warn(String.format(MESSAGES[2], diffMillis));
                    }
                }
                cachedNanos = (adjustedMonotonicMillis - baseMillis) * 1000000;
                lastMonotonicMillis = adjustedMonotonicMillis;
            } while (true);
        } catch (InterruptedException ie) {
            if (logger != null) {
                logger.error(String.format(MESSAGES[3], ie.toString()), ie);
            }
        }
    }

    void setLogger(AgentLogger logger) {
        this.logger = logger;
    }

    private long adjust(long diffMillis, long lastMonotonicMillis) {
        // Returns base minus (SAMPLE_MILLIS minus diff), despite the parameter's name; with diff
        // -510 that is base minus 520.
        lastMonotonicMillis -= SAMPLE_MILLIS - diffMillis;
        return lastMonotonicMillis;
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 123;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
