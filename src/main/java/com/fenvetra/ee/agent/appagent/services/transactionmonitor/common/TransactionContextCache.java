/*
 * Keeps the map from correlation keys to transaction contexts that the ContextStore contract asks
 * for, backed by one concurrent cache. A transaction gets an AsyncCorrelationContext in one of two
 * ways: lazily with a generated id through getCorrelationId and createContext, or under a
 * caller-supplied id through bindCurrent and bind. Either way, the context object itself is the
 * map key. bind re-keys an existing context by removing it, changing its id and adding it back,
 * and tells the transaction manager of the rename. lookup, resolveKey, bindExternal and keyOf
 * always throw UnsupportedOperationException, and flush does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionContextCache implements ContextStore {
    /** String pool for com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContextCache */
    private static final String[] strings;
    /** Class logger */
    private static final Logger log;
    /**
     * This instance initializer reads strings, which the static block has already filled, because
     * class initialization completes before any instance is created. The constructor receives 2000
     * and two pool entries.
     */
    private final CacheMap<CallKey, TransactionContext2> contextCache = new ConcurrentStringMap<CallKey, TransactionContext2>(2000, strings[4], strings[5]);

    @Override
    public String getCorrelationId() {
        // Creates and registers an async context for the current transaction if it has none, so
        // this call has a side effect. It returns null only when no transaction is current.
        final AsyncCorrelationContext ctx = getCurrentContext();
        if (ctx != null) {
            return ctx.getCorrelationHeader();
        }
        return null;
    }

    private AsyncCorrelationContext getCurrentContext() {
        TransactionContext2 txCtx = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (txCtx == null) {
            return null;
        }
        AsyncCorrelationContext asyncCtx = txCtx.getAsyncContext();
        if (asyncCtx == null) {
            asyncCtx = createContext(txCtx);
        }
        return asyncCtx;
    }

    /**
     * Returns false for a null id, for no current transaction, or for a completed one, which is
     * also logged. Otherwise it returns true after bind, even when bind stops early in its
     * creation branch.
     */
    @Override
    public boolean bindCurrent(String corrId) {
        if (corrId == null) {
            return false;
        }
        TransactionContext2 txCtx = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (txCtx == null) {
            return false;
        }
        if (txCtx.isCompleted()) {
            log.warn(strings[7] + txCtx.getTransactionInfo().getName() + "");
            return false;
        }
        // This may be null, and bind then creates the context under corrId.
        AsyncCorrelationContext asyncContext = txCtx.getAsyncContext();
        bind(asyncContext, corrId, txCtx);
        return true;
    }

    @Override
    public TransactionContext2 lookup(String corrId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String resolveKey(TransactionContext2 context, String corrId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(CallKey key, TransactionContext2 context) {
        // An existing entry under the same key is kept, so the first context stored wins.
        this.contextCache.putIfAbsent(key, context);
    }

    @Override
    public TransactionContext2 get(CallKey key) {
        return this.contextCache.get(key);
    }

    @Override
    public boolean remove(TransactionContext2 context) {
        // The async context is the map key. A true result means the context had one, not that an
        // entry was found and removed.
        AsyncCorrelationContext key = context.getAsyncContext();
        if (key != null) {
            contextCache.remove(key);
            if (log.isDebugEnabled()) log.debug(strings[6] + context);
            return true;
        }
        return false;
    }

    @Override
    public void bindExternal(String corrId1, String corrId2, TransactionContext2 context) {
        throw new UnsupportedOperationException(strings[0]);
    }

    /**
     * There are two paths: create-and-register when no async context exists, otherwise rename. The
     * creation path reaches the rename step only under the conditions below.
     */
    @Override
    public void bind(AsyncCorrelationContext async, String corrId, TransactionContext2 ctx) {
        // The new context is cached under corrId. The method stops there unless async is enabled
        // and markRecording succeeds. In that case the business context is applied and a child
        // TransactionContext3 at level 1 is attached.
        if (async == null) {
            async = new AsyncCorrelationContext(ctx, false, false, corrId);
            ctx.setAsyncContext(async);
            contextCache.put(async, ctx);
            if (!ctx.isAsyncEnabled() || !ExitCalls.markRecording(ctx)) {
                return;
            }
            ExitCalls.applyBusinessContext(ctx, async);
            TransactionContext3 ctx3 = new TransactionContext3(ctx.getContextKey(), ctx.getContextValue());
            ctx3.setLevel(1);
            if (log.isDebugEnabled()) {
                log.debug(strings[3] + ctx3.getLevel());
            }
            async.setChildContext(ctx3);
            // When flowFlag is set, control falls through. The context was just created with
            // corrId, so existingCorrId equals corrId and renameCorrelation gets the same id
            // twice.
            if (!TransactionMonitor.flowFlag) {
                return;
            }
        }
        // The demarcator must be a TransactionManager, or the cast throws ClassCastException. The
        // manager renames first. Then the entry is removed under the old id, the id is changed,
        // and the entry is added again, so the cache holds the context under its new id.
        String existingCorrId = async.getId();
        ((TransactionManager) TransactionMonitorService.getDemarcator()).renameCorrelation(existingCorrId, corrId);
        contextCache.remove(async);
        async.setId(corrId);
        contextCache.put(async, ctx);
    }

    @Override
    public String keyOf(TransactionContext2 context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush() {
        //do nothing
    }

    @Override
    public AsyncCorrelationContext createContext(TransactionContext2 ctx) {
        // Replaces any async context ctx already has. An older one, if present, stays in the cache
        // under its own key.
        String corrId = generateId();
        AsyncCorrelationContext asyncCtx = new AsyncCorrelationContext(ctx, false, false, corrId);
        ctx.setAsyncContext(asyncCtx);
        contextCache.put(asyncCtx, ctx);
        if (log.isDebugEnabled()) {
            log.debug(strings[1] + ctx + strings[2] + corrId);
        }
        return asyncCtx;
    }

    @Override
    public void clear() {
        // Empties the map only; async contexts already attached to transactions stay attached.
        this.contextCache.clear();
    }

    private String generateId() {
        return IdGenerator.next();
    }

    static {
        // Eight message slots are decoded with key(i), then the logger name is decoded the same
        // way. The instance field initializer reads slots 4 and 5.
        String[] values = new String[8];
        char[] data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[0] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[1] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[2] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[3] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[4] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[5] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[6] = new String(data).intern();
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        values[7] = new String(data).intern();
        strings = values;
        data = toChars("");
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key(i);
        }
        log = Logger.getLogger(new String(data).intern());
    }

    /** Splits a pooled string into characters; strings shorter than two characters get an extra mask. */
    private static char[] toChars(String s) {
        // Only a one-character value gets the extra 0x5e mask before the key loop runs.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x5e;
        }
        return chars;
    }

    /** Position-dependent XOR key for the string pool. */
    private static char key(int i) {
        // The key repeats every five positions: position 6 gives 6 % 5 = 1 and key 116.
        switch (i % 5) {
            case 0:
                return 51;
            case 1:
                return 116;
            case 2:
                return 15;
            case 3:
                return 67;
            default:
                return 94;
        }
    }

}
