package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory.CalculatorType;

import java.lang.instrument.Instrumentation;

/**
 * Creates and holds the memory calculators of a monitor.
 */
public class MemoryMonitor {
    private final Instrumentation instrumentation;
    private final AgentLogger logger;
    private final MemoryLogger memoryLogger;
    private final MemoryProvider memoryProvider;
    private volatile CalculatorType type;
    private volatile MemoryUsageProbe calculator;

    public MemoryMonitor(Object source, AgentLogger logger, CalculatorType type) {
        this(source, logger, type, null, null);
    }

    public MemoryMonitor(Object source, AgentLogger logger, CalculatorType type, MemoryLogger memoryLogger,
                         MemoryProvider memoryProvider) {
        this.instrumentation = source instanceof Instrumentation ? (Instrumentation) source : null;
        this.logger = logger;
        this.type = type == null ? CalculatorType.ADVANCED : type;
        this.memoryLogger = memoryLogger;
        this.memoryProvider = memoryProvider;
    }

    public MemoryUsageProbe createCalculator() {
        MemoryUsageProbe probe = MemoryCalculatorFactory.create(type, instrumentation, logger);
        if (memoryLogger != null) {
            probe.addAlertListener(memoryLogger);
        }
        return probe;
    }

    public synchronized MemoryUsageProbe getCalculator() {
        if (calculator == null) {
            calculator = createCalculator();
        }
        return calculator;
    }

    public MemoryUsageProbe getUsageProbe() {
        return getCalculator();
    }

    public MemoryUsageProbe newProbe() {
        return createCalculator();
    }

    public synchronized void setCalculatorType(CalculatorType type) {
        if (type != null && type != this.type) {
            this.type = type;
            this.calculator = null;
        }
    }

}
