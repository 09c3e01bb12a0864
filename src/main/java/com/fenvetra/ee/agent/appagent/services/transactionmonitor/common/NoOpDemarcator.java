package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;

/**
 * Demarcator that starts and ends nothing, for when transactions are not
 * demarcated through the agent API; callers check for it and skip their work.
 */
public class NoOpDemarcator implements ITransactionDemarcator {

    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, Object context) {
        return null;
    }

    public String beginContinuingTransactionAndAddCurrentThread(String correlationHeader, Object context) {
        return null;
    }

    public void endOriginatingTransactionAndRemoveCurrentThread() {
    }

    public void endContinuingTransactionAndRemoveCurrentThread() {
    }

    public void removeCurrentThreadFromTransaction(String transactionGuid, Throwable thrown) {
    }

    public String beginExternalCall(String exitPointName, String exitPointType, boolean async) {
        return null;
    }

    public void endExternalCall(boolean error, Object context) {
    }
}
