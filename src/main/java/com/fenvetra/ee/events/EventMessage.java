package com.fenvetra.ee.events;

public enum EventMessage {
    JVM_CRASHED("The JVM crashed");

    private final String text;

    EventMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
