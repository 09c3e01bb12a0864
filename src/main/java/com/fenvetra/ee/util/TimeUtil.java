package com.fenvetra.ee.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private TimeUtil() {
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static String timestamp() {
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date(System.currentTimeMillis()));
    }
}
