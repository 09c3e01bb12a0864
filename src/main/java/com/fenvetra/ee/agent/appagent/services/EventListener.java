package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorEventProcessor;
import com.fenvetra.ee.util.javaspecific.ArgumentFuture;

/**
 * Switches the recording of errors and executions on while an error reporter runs. Its answer to an event tells
 * the execution dispatcher to deactivate; the log-policy result bits tell whether an error is logged or suppressed.
 */
public class EventListener {

    public static final short RESULT_LOG = 1;
    public static final short RESULT_SUPPRESS = 2;

    private static volatile boolean enabled;

    private final IConfigManager configManager;
    private final ErrorEventProcessor processor;
    private volatile boolean started;

    public EventListener(IConfigManager configManager, ErrorEventProcessor processor) {
        this.configManager = configManager;
        this.processor = processor;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean shouldLog(short result) {
        return (result & RESULT_LOG) != 0;
    }

    public static boolean isSuppressed(short result) {
        return (result & RESULT_SUPPRESS) != 0;
    }

    public void start() {
        started = true;
        enabled = true;
    }

    public void shutdown() {
        started = false;
        enabled = false;
    }

    /**
     * @return true when the dispatcher should deactivate
     */
    public boolean onEvent(int kind) {
        return !started;
    }

    public boolean onEventWithArgs(int kind, ArgumentFuture<Integer> args) {
        return onEvent(kind);
    }
}
