package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

/**
 * Per-thread mode of the Akka correlation, undetermined until the first detection.
 */
final class ModeHolder extends ThreadLocal<Integer> {
    @Override
    protected Integer initialValue() {
        return Integer.valueOf(ExitCallCorrelator.MODE_UNDETERMINED);
    }
}
