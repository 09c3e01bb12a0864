package com.fenvetra.ee.agent.appagent.services;

/**
 * Where flushed log messages are written.
 */
public interface LogSink {

    void write(String contents);
}
