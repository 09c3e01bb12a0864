package com.fenvetra.ee.agent.appagent.services;

/**
 * Accumulates log messages between two flushes.
 */
class MessageBuffer {

    private final StringBuilder contents = new StringBuilder();

    synchronized void append(String message) {
        contents.append(message).append('\n');
    }

    synchronized String getContents() {
        return contents.toString();
    }

    synchronized void clear() {
        contents.setLength(0);
    }
}
