package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServicePropertyListener;

/**
 * Tracks pending calls and threads of running transactions and expires them
 * after a timeout. It runs periodically and follows the timeout properties.
 */
public interface StateCache extends Runnable, ServicePropertyListener {
}
