package com.fenvetra.ee.util;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.util.Map;

/**
 * Typed reads of a configuration map, logging values that do not parse.
 */
public class ConfigPropertyReader {
    private final Map<String, String> properties;

    public ConfigPropertyReader(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getString(String key, String defaultValue) {
        String value = properties == null ? null : properties.get(key);
        return value == null ? defaultValue : value.trim();
    }

    public String getString(String key, String defaultValue, AgentLogger logger) {
        return getString(key, defaultValue);
    }

    public int getIntValue(String key, int defaultValue, AgentLogger logger) {
        return getInt(key, defaultValue, logger);
    }

    public int getInt(String key, int defaultValue, AgentLogger logger) {
        String value = getString(key, null);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            if (logger != null) {
                logger.warn(key + "=" + value);
            }
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue, AgentLogger logger) {
        String value = getString(key, null);
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        if (logger != null) {
            logger.warn(key + "=" + value);
        }
        return defaultValue;
    }
}
