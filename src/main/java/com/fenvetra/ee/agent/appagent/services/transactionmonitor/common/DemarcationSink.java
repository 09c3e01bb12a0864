package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Where transactions are registered under their correlation keys while they
 * run, so that work arriving on other threads or from other tiers can find the
 * transaction it belongs to.
 */
public interface DemarcationSink {

    /** Create (and register) the correlation context of a transaction. */
    AsyncCorrelationContext createCorrelationContext(TransactionContext2 transaction);

    /** @return the key of the transaction, creating and registering one when it has none */
    String createTransactionKey(TransactionContext2 transaction);

    /** Move the transaction's correlation context to a new key. */
    void rebindTransactionKey(AsyncCorrelationContext context, String key, TransactionContext2 transaction);

    /** Register the transaction under {@code newKey} instead of {@code oldKey}. */
    void replaceTransactionKey(String oldKey, String newKey, TransactionContext2 transaction);

    /** Record that the transaction continues the caller sequence {@code key}. */
    void demarcate(TransactionContext2 transaction, String key);

    /** Called when a correlated transaction starts; {@code key} may be null. */
    void onTransactionStart(TransactionContext2 transaction, String key);

    /** Make the transaction findable by the keys it already has. */
    void publish(TransactionContext2 transaction);

    void register(TransactionContext2 transaction, String key);

    /** Remove every registration of the transaction. @return true when something was removed */
    boolean unregister(TransactionContext2 transaction);

    /** The transaction has finished: forget it. */
    void complete(TransactionContext2 transaction);

    TransactionContext2 findTransaction(String key);

    TransactionContext2 getTransaction(AsyncCorrelationContext context);

    /** @return the correlation id of the current thread's transaction, or null */
    String getUniqueIdentifier();

    /** Bind the current thread's transaction to {@code identifier}. */
    boolean setUniqueIdentifier(String identifier);
}
