package com.fenvetra.ee.agent.util;

public final class ObjectNullChecks {
    private ObjectNullChecks() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
