package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;

/**
 * Keeps the transactions that continue across threads or calls, by call key
 * and by correlation id.
 */
public interface ContextStore {
    String getCorrelationId();

    boolean bindCurrent(String corrId);

    TransactionContext2 lookup(String corrId);

    String resolveKey(TransactionContext2 context, String corrId);

    void put(CallKey key, TransactionContext2 context);

    TransactionContext2 get(CallKey key);

    boolean remove(TransactionContext2 context);

    void bindExternal(String corrId1, String corrId2, TransactionContext2 context);

    void bind(AsyncCorrelationContext async, String corrId, TransactionContext2 context);

    String keyOf(TransactionContext2 context);

    void flush();

    AsyncCorrelationContext createContext(TransactionContext2 context);

    void clear();

    /** Register a correlation context (handed over by a reference) under its transaction. */
    default void attach(AsyncCorrelationContext context) {
        if (context == null) {
            return;
        }
        TransactionContext2 transaction = context.getOwnerTransaction();
        if (transaction != null) {
            put(context, transaction);
        }
    }

    /** Forget a correlation context whose work has finished. */
    default void detach(AsyncCorrelationContext context) {
        if (context == null) {
            return;
        }
        TransactionContext2 transaction = get(context);
        if (transaction != null && transaction.getAsyncContext() == context) {
            remove(transaction);
        }
    }

    default TransactionContext2 findByGuid(String guid) {
        return lookup(guid);
    }
}
