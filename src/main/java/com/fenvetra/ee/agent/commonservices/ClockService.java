package com.fenvetra.ee.agent.commonservices;

/**
 * Converts local timestamps to controller time, using the last measured clock skew.
 */
public class ClockService {

    public static final long SKEW_TOLERANCE_MS = 1000L;

    private volatile long skewMs;

    public void setSkew(long controllerMinusLocalMs) {
        this.skewMs = Math.abs(controllerMinusLocalMs) < SKEW_TOLERANCE_MS ? 0L : controllerMinusLocalMs;
    }

    public long adjust(long localTime) {
        return localTime + skewMs;
    }

    public long adjustTimestamp(long localTime) {
        return adjust(localTime);
    }

    public long adjustTime(long localTime) {
        return adjust(localTime);
    }

    public long toServerTime(long localTime) {
        return adjust(localTime);
    }

    public SkewInfo getSkew() {
        long skew = skewMs;
        return new SkewInfo(skew >= 0, Math.abs(skew));
    }

    public ClockSkew getClockSkew() {
        long skew = skewMs;
        return new ClockSkew(skew != 0, skew >= 0, Math.abs(skew));
    }
}
