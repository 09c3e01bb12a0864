package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

/**
 * The name under which an information point counter is reported.
 */
final class MetricLabel {
    final String text;

    MetricLabel(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
