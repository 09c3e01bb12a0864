package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.util.AgentLogFile;

import java.io.PrintWriter;
import java.io.StringWriter;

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

    public void writeError(Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        if (logFile != null) {
            logFile.logError(trace.toString());
        }
    }
}
