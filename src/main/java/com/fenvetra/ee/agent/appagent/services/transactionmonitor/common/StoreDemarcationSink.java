package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.util.IdGenerator;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Demarcation sink which keeps correlation contexts in a {@link ContextStore}
 * and string keys in its own key table (the store only knows call keys).
 */
public class StoreDemarcationSink implements DemarcationSink {

    private final ContextStore store;

    /** key -> transaction */
    private final Map<String, TransactionContext2> byKey = new ConcurrentHashMap<String, TransactionContext2>();

    /** transaction -> its keys (identity, guarded by itself) */
    private final Map<TransactionContext2, List<String>> keysOf = new IdentityHashMap<TransactionContext2, List<String>>();

    public StoreDemarcationSink(ContextStore store) {
        this.store = store;
    }

    public AsyncCorrelationContext createCorrelationContext(TransactionContext2 transaction) {
        if (transaction == null) {
            return null;
        }
        return this.store.createContext(transaction);
    }

    public String createTransactionKey(TransactionContext2 transaction) {
        if (transaction == null) {
            return null;
        }
        synchronized (keysOf) {
            List<String> keys = keysOf.get(transaction);
            if (keys != null && !keys.isEmpty()) {
                return keys.get(0);
            }
        }
        String key = IdGenerator.next();
        register(transaction, key);
        return key;
    }

    public void rebindTransactionKey(AsyncCorrelationContext context, String key, TransactionContext2 transaction) {
        if (transaction == null || key == null) {
            return;
        }
        this.store.bind(context, key, transaction);
        register(transaction, key);
    }

    public void replaceTransactionKey(String oldKey, String newKey, TransactionContext2 transaction) {
        if (oldKey != null) {
            // only drop the old key when it still points at this transaction
            if (byKey.remove(oldKey, transaction)) {
                synchronized (keysOf) {
                    List<String> keys = keysOf.get(transaction);
                    if (keys != null) {
                        keys.remove(oldKey);
                    }
                }
            }
        }
        register(transaction, newKey);
    }

    public void demarcate(TransactionContext2 transaction, String key) {
        register(transaction, key);
    }

    public void onTransactionStart(TransactionContext2 transaction, String key) {
        publish(transaction);
        register(transaction, key);
    }

    public void publish(TransactionContext2 transaction) {
        if (transaction == null) {
            return;
        }
        AsyncCorrelationContext async = transaction.getAsyncContext();
        if (async != null) {
            this.store.put(async, transaction);
        }
        synchronized (keysOf) {
            List<String> keys = keysOf.get(transaction);
            if (keys != null) {
                for (String key : keys) {
                    byKey.put(key, transaction);
                }
            }
        }
    }

    public void register(TransactionContext2 transaction, String key) {
        if (transaction == null || key == null) {
            return;
        }
        TransactionContext2 previous = byKey.put(key, transaction);
        synchronized (keysOf) {
            if (previous != null && previous != transaction) {
                List<String> prevKeys = keysOf.get(previous);
                if (prevKeys != null) {
                    prevKeys.remove(key);
                }
            }
            List<String> keys = keysOf.get(transaction);
            if (keys == null) {
                keys = new ArrayList<String>(2);
                keysOf.put(transaction, keys);
            }
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    public boolean unregister(TransactionContext2 transaction) {
        if (transaction == null) {
            return false;
        }
        boolean removed = false;
        List<String> keys;
        synchronized (keysOf) {
            keys = keysOf.remove(transaction);
        }
        if (keys != null) {
            for (String key : keys) {
                removed |= byKey.remove(key, transaction);
            }
        }
        removed |= this.store.remove(transaction);
        return removed;
    }

    public void complete(TransactionContext2 transaction) {
        unregister(transaction);
        this.store.flush();
    }

    public TransactionContext2 findTransaction(String key) {
        return key != null ? byKey.get(key) : null;
    }

    public TransactionContext2 getTransaction(AsyncCorrelationContext context) {
        if (context == null) {
            return null;
        }
        TransactionContext2 found = this.store.get(context);
        if (found == null) {
            found = findTransaction(context.getId());
        }
        return found;
    }

    public String getUniqueIdentifier() {
        return this.store.getCorrelationId();
    }

    public boolean setUniqueIdentifier(String identifier) {
        return this.store.bindCurrent(identifier);
    }

    /** Forget every key (the store is cleared by its owner). */
    public void clear() {
        byKey.clear();
        synchronized (keysOf) {
            keysOf.clear();
        }
    }
}
