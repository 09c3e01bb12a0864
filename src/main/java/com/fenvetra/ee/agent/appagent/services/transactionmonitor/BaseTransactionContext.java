package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Common part of a business transaction's context: the thread that owns it
 * and the plain context that keeps the properties of its work.
 */
public abstract class BaseTransactionContext extends TransactionContext {
    protected final TransactionContext context = new TransactionContext();
    private volatile Thread thread;

    protected BaseTransactionContext(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }
}
