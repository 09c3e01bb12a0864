package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.util.javaspecific.SystemTimeSource;
import com.fenvetra.ee.util.spi.TimeSource;

public final class ClockProvider {
    private static final ClockProvider INSTANCE = new ClockProvider();
    private static final TimeSource TIME_SOURCE = new SystemTimeSource();

    private volatile boolean enabled = true;

    private ClockProvider() {
    }

    public static ClockProvider getInstance() {
        return INSTANCE;
    }

    public static TimeSource getTimeSource() {
        return TIME_SOURCE;
    }

    public static TimeSource get() {
        return TIME_SOURCE;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
