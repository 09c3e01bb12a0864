package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogFile;

/**
 * Writes the diagnostic lines of the engine to its log file.
 */
public class FileLogSink {

    private final AgentLogFile logFile;

    public FileLogSink(AgentLogFile logFile) {
        this.logFile = logFile;
    }

    public void write(String line) {
        if (logFile != null) {
            logFile.writeLine(line, true);
        }
    }
}
