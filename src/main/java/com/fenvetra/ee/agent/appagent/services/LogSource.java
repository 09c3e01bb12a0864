package com.fenvetra.ee.agent.appagent.services;

/**
 * Where the log messages to flush come from.
 */
public interface LogSource {
}
