package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

import java.util.Map;

/**
 * Starting, joining and ending transactions which cross threads or tiers,
 * keyed by their correlation context or by a correlation name.
 */
public interface TransactionMonitorApi {

    /** Apply a setting (e.g. a timeout property). */
    void configure(String name, String value);

    void onAgentStart();

    /** Continue the transaction of {@code context} on the current thread (unless async). */
    AsyncCorrelationContext startTransaction(AsyncCorrelationContext context, boolean async);

    /** Start a transaction correlated to the caller {@code header}; @return its key */
    String startCorrelatedTransaction(String header, String name, boolean async);

    String resumeTransaction(String header, boolean async, CallKey key);

    /** Start a transaction which others can join by {@code name}; @return the name */
    String resumeFromCorrelation(String header, String name, boolean async);

    boolean joinTransaction(CallKey key, String header, Map<String, String> properties);

    boolean joinTransactionByKey(String name, String header, Map<String, String> properties);

    boolean setDetail(String detail);

    boolean addProperty(String name, String value);

    boolean addProperties(Map<String, String> properties);

    /** Record an error on the current transaction. */
    boolean reportError(String message, Throwable error);

    boolean endTransaction(CallKey key, boolean async);

    boolean stopTransactionByKey(String name, boolean async);

    boolean endCorrelatedTransaction(String name, boolean async);

    boolean endTransactionByKey(String name, boolean async, String message, Throwable error);

    boolean endTransactionWithError(CallKey key, boolean async, String message, Throwable error);

    /** Finish a transaction whose threads timed out. */
    void finishTransaction(TransactionContext2 transaction);

    /** Stop tracking a transaction without ending it. */
    void releaseTransaction(TransactionContext2 transaction);

    int getRunningCount();

    int getFinishedCount();

    void reset();
}
