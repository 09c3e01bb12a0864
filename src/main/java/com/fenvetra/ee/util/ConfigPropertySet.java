package com.fenvetra.ee.util;

import java.util.Map;

public class ConfigPropertySet extends ConfigPropertyReader {
    public ConfigPropertySet(Map<String, String> properties) {
        super(properties);
    }
}
