package com.fenvetra.ee.agent.debug.events;

public class ConfigurationNotificationPayload {
    private final String message;

    public ConfigurationNotificationPayload(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
