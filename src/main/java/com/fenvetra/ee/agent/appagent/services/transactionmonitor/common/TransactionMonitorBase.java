package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the entry point monitors. It also answers the request capture
 * thresholds: how many requests of a kind one business transaction may
 * capture per interval (primary) and how many all of them may (secondary).
 */
public abstract class TransactionMonitorBase {
    private static final Logger LOG = Logger.getLogger(TransactionMonitorBase.class.getName());
    private static final String PREFIX = "agent.request.threshold.";

    private static int threshold(String name, int defaultValue) {
        String value = PropertyUtil.getProperty(PREFIX + name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOG.warn("Invalid request threshold " + PREFIX + name + ": " + value);
            return defaultValue;
        }
    }

    public static int getSlowPrimary() {
        return threshold("slow.primary", 2);
    }

    public static int getSlowSecondary() {
        return threshold("slow.secondary", 20);
    }

    public static int getStallPrimary() {
        return threshold("stall.primary", 2);
    }

    public static int getStallSecondary() {
        return threshold("stall.secondary", 20);
    }

    public static int getDiagnosticPrimary() {
        return threshold("diagnostic.primary", 2);
    }

    public static int getDiagnosticSecondary() {
        return threshold("diagnostic.secondary", 10);
    }

    public static int getErrorPrimary() {
        return threshold("error.primary", 5);
    }

    public static int getErrorSecondary() {
        return threshold("error.secondary", 100);
    }

    public static int getThrowablePrimary() {
        return threshold("throwable.primary", 5);
    }

    public static int getThrowableSecondary() {
        return threshold("throwable.secondary", 100);
    }

    public static int getHotspotPrimary() {
        return threshold("hotspot.primary", 1);
    }

    public static int getHotspotSecondary() {
        return threshold("hotspot.secondary", 10);
    }
}
