package com.fenvetra.ee.agent.debug.events;

public class ConfigurationNotificationPayload {
    private final String message;

    public ConfigurationNotificationPayload(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
