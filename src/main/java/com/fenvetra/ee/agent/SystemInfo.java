package com.fenvetra.ee.agent;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SystemInfo {

    public static String[] getSystemPropertyNames() {
        Set<String> names = System.getProperties().stringPropertyNames();
        return names.toArray(new String[0]);
    }

    public static Map<String, String> getSystemProperties() {
        Properties properties = System.getProperties();
        Map<String, String> values = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }

    public static Map<String, String> getEnvironmentVariables() {
        return new HashMap<String, String>(System.getenv());
    }
}
