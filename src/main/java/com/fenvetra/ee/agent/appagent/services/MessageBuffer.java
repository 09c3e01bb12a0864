package com.fenvetra.ee.agent.appagent.services;

/**
 * Accumulates log messages between two flushes.
 */
class MessageBuffer {

    private final StringBuilder contents = new StringBuilder();

    synchronized String getContents() {
        return contents.toString();
    }

    synchronized void clear() {
        contents.setLength(0);
    }
}
