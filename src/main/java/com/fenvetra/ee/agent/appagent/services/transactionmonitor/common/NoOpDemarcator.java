package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;

import java.util.Map;

/**
 * Demarcator that starts and ends nothing, for when transactions are not
 * demarcated through the agent API; callers check for it and skip their work.
 */
public class NoOpDemarcator implements ITransactionDemarcator {

    public String beginOriginatingTransactionAndAddCurrentThread(String correlationName, String externalFQDN) {
        return null;
    }

    public String beginContinuingTransactionAndAddCurrentThread(String continuingFromId, String externalFqdn) {
        return null;
    }

    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return false;
    }

    public boolean removeCurrentThreadFromTransaction(String errorCode, Throwable errorToRecord) {
        return false;
    }

    public String beginExternalCall(Map<String, String> ids, String exitPointURI, boolean waitForExternalCall) {
        return null;
    }

    public String beginExternalCall(String exitPointURI, String externalFQDN, boolean waitForExternalCall) {
        return null;
    }

    public void endExternalCall(boolean continuingFlow, String id) {
    }
}
