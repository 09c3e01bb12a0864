package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/**
 * Which of the agent's local POJO definitions are in use: all of them, or none.
 */
public enum POJOFramework {
    ALL("all"),
    NONE("none");

    private final String value;

    POJOFramework(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static POJOFramework getEnumValue(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (POJOFramework framework : values()) {
            if (framework.value.equalsIgnoreCase(trimmed) || framework.name().equalsIgnoreCase(trimmed)) {
                return framework;
            }
        }
        return null;
    }
}
