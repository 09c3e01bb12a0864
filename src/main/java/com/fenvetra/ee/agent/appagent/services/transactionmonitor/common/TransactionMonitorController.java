package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.util.spi.Scheduler;

/**
 * The transaction API implementation as driven by the
 * {@link TransactionMonitorFacade}: correlation-keyed start/join/end of
 * transactions with the facade's naming of the operations.
 */
public class TransactionMonitorController extends TransactionMonitorApiImpl {

    /**
     * @param callTimeoutSeconds seconds after which a pending call of a transaction expires;
     *                           threads expire after the default thread timeout
     */
    public TransactionMonitorController(IConfigManager configManager, Scheduler scheduler, int callTimeoutSeconds,
                                        ContextStore store) {
        this(configManager, scheduler,
                callTimeoutSeconds > 0 ? callTimeoutSeconds : TransactionStateCache.defaultCallTimeout,
                TransactionStateCache.defaultThreadTimeout, store);
    }

    /**
     * @param callTimeoutSeconds   seconds after which a pending call expires
     * @param threadTimeoutSeconds seconds after which a thread of a transaction expires
     */
    public TransactionMonitorController(IConfigManager configManager, Scheduler scheduler, int callTimeoutSeconds,
                                        int threadTimeoutSeconds, ContextStore store) {
        super(configManager, scheduler, callTimeoutSeconds, threadTimeoutSeconds, store);
    }

    /** Apply a setting of the transaction monitor. */
    public void recordProperty(String name, String value) {
        configure(name, value);
    }

    /** Stop tracking the transaction without ending it. */
    public void discardTransaction(TransactionContext2 transaction) {
        if (transaction != null) {
            releaseTransaction(transaction);
        }
    }

    /** End the transaction correlated under {@code name}. */
    public boolean endTransactionByKey(String name, boolean async) {
        return endTransactionByKey(name, async, null, null);
    }

    /** End the transaction correlated under {@code name}, recording the error if any. */
    public boolean endTransactionWithError(String name, boolean async, String message, Throwable error) {
        return endTransactionByKey(name, async, message, error);
    }
}
