package com.fenvetra.ee.events;

public class EventMessageFormatter {
    private static final EventMessageFormatter INSTANCE = new EventMessageFormatter();

    public static EventMessageFormatter getInstance() {
        return INSTANCE;
    }

    public String format(EventMessage message) {
        return message == null ? null : message.getText();
    }
}
