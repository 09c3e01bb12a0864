package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

public class MemoryEventLogger extends MemoryLogger {
    public MemoryEventLogger(AgentLogger logger, String logsDir) {
        super(logger, logsDir);
    }
}
