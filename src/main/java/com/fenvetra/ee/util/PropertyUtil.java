package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Properties;

public final class PropertyUtil {
    private PropertyUtil() {
    }

    public static Properties getDefault() {
        return System.getProperties();
    }

    public static Properties getAllProperties() {
        Properties copy = new Properties();
        copy.putAll(System.getProperties());
        return copy;
    }

    public static String getProperty(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        return System.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    public static String getSystemProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (SecurityException e) {
            return null;
        }
    }

    public static String readProperty(String key) {
        String value = getProperty(key);
        return value == null ? null : value.trim();
    }

    private static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getHostInfo(AgentLogger logger) {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            if (logger != null) {
                logger.warn(e.toString(), e);
            }
            return null;
        }
    }

    public static String getUniqueHostId() {
        String host = getHostName();
        return host != null ? host : String.valueOf(ManagementFactory.getRuntimeMXBean().getName());
    }

    public static String getDefaultNodeName() {
        String host = getHostName();
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        int at = pid.indexOf('@');
        if (at > 0) {
            pid = pid.substring(0, at);
        }
        return (host != null ? host : "localhost") + "-" + pid;
    }
}
