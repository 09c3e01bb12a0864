package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

public class MemoryUsageMeasurer extends AdvancedMemoryCalculator {
    public MemoryUsageMeasurer(Instrumentation instrumentation, AgentLogger logger) {
        super(instrumentation, logger);
    }
}
