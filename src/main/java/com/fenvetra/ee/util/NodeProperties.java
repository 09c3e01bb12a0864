package com.fenvetra.ee.util;

public final class NodeProperties {
    private NodeProperties() {
    }

    public static String getProperty(String key) {
        return PropertyUtil.getProperty(key);
    }
}
