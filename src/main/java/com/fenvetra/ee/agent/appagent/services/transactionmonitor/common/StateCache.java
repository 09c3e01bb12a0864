package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * Tracks pending calls and threads of running transactions and expires them
 * after a timeout. It runs periodically and follows the timeout properties.
 */
public interface StateCache extends Runnable, ServicePropertyListener {

    /** Forget every pending call and thread. */
    void clearState();

    void onShutdown();

    /** @return seconds after which a pending call expires */
    int getCallTimeout();

    /** @return seconds after which a thread of a transaction expires */
    int getThreadTimeout();
}
