package com.appdynamics.apm.appagent.api;

import java.util.Map;

public interface ITransactionDemarcator {
    String beginOriginatingTransactionAndAddCurrentThread(String correlationName, String externalFQDN);

    String beginContinuingTransactionAndAddCurrentThread(String continuingFromId, String externalFqdn);

    boolean endOriginatingTransactionAndRemoveCurrentThread();

    boolean endContinuingTransactionAndRemoveCurrentThread();

    boolean removeCurrentThreadFromTransaction(String errorCode, Throwable errorToRecord);

    String beginExternalCall(Map<String, String> ids, String exitPointURI, boolean waitForExternalCall);

    String beginExternalCall(String exitPointURI, String externalFQDN, boolean waitForExternalCall);

    void endExternalCall(boolean continuingFlow, String id);
}
