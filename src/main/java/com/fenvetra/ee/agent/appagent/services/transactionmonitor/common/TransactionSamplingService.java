package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Decides whether the data of a business transaction is sampled: every one
 * when sampling is forced, else, once sampling is requested, those named in
 * the sampled-transaction-ids setting (all when it names none).
 */
public class TransactionSamplingService {
    private static final String SAMPLED_IDS = "sampled-transaction-ids";

    private final TransactionMonitor monitor;

    public TransactionSamplingService(TransactionMonitor monitor) {
        this.monitor = monitor;
    }

    public boolean isSampled(long businessTransactionId) {
        if (this.monitor.isSamplingForced()) {
            return true;
        }
        if (!this.monitor.isSamplingRequested()) {
            return false;
        }
        String[] ids = this.monitor.getStringArrayProperty(SAMPLED_IDS);
        if (ids.length == 0) {
            return true;
        }
        String id = String.valueOf(businessTransactionId);
        for (String sampled : ids) {
            if (sampled.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
