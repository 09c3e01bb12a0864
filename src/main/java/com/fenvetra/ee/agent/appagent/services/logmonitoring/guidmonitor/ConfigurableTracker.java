package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import java.io.File;

/**
 * A tracker configured from a file that it reloads when the file changes.
 */
public interface ConfigurableTracker {

    void loadConfigFile(File configFile);

    boolean isEnabled();

    void reset(String fileName);
}
