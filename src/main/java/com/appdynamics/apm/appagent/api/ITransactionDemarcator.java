package com.appdynamics.apm.appagent.api;

public interface ITransactionDemarcator {
    String beginOriginatingTransactionAndAddCurrentThread(String transactionName, Object context);

    String beginContinuingTransactionAndAddCurrentThread(String correlationHeader, Object context);

    void endOriginatingTransactionAndRemoveCurrentThread();

    void endContinuingTransactionAndRemoveCurrentThread();

    void removeCurrentThreadFromTransaction(String transactionGuid, Throwable thrown);

    String beginExternalCall(String exitPointName, String exitPointType, boolean async);

    void endExternalCall(boolean error, Object context);
}
