package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * A tracker configured from a file that it reloads when the file changes.
 */
public interface ConfigurableTracker {
}
