package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Periodic task of a {@link DiagnosticSampler}: logs how many thread task keys went unregistered
 * because the registration limit was reached since the last report, and starts the count again.
 */
class ReportTask implements JavaSpecificHook {
    private final DiagnosticSampler service;
    final DiagnosticSampler owner;

    ReportTask(DiagnosticSampler owner, DiagnosticSampler service) {
        this.owner = owner;
        this.service = service;
    }

    public void run() {
        try {
            if (DiagnosticSampler.isStopped(service)) {
                return;
            }
            int skipped = DiagnosticSampler.getSkippedCount(service);
            if (skipped > 0) {
                DiagnosticSampler.getLogger().warn("Thread tasks not registered, limit " + DiagnosticSampler.getThresholdOf(service)
                        + " reached: " + skipped);
                DiagnosticSampler.setSkippedCount(service, 0);
            }
        } catch (Throwable e) {
            DiagnosticSampler.getLogger().error(e.toString(), e);
        }
    }
}
