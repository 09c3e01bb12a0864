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

    default TransactionContext2 findByGuid(String guid) {
        return lookup(guid);
    }
}
