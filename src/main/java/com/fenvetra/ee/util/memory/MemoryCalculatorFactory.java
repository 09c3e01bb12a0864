package com.fenvetra.ee.util.memory;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.lang.instrument.Instrumentation;

public final class MemoryCalculatorFactory {
    public enum CalculatorType {
        ADVANCED,
        SHALLOW
    }

    private MemoryCalculatorFactory() {
    }

    public static MemoryUsageProbe create(CalculatorType type, Instrumentation instrumentation, AgentLogger logger) {
        AdvancedMemoryCalculator calculator = new AdvancedMemoryCalculator(instrumentation, logger);
        calculator.setDeep(type != CalculatorType.SHALLOW);
        return calculator;
    }
}
