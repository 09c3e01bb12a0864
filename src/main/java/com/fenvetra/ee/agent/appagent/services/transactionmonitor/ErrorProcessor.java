package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorInfo;

/**
 * Marks the parts of the transaction monitor that take part in processing
 * and reporting errors. Parts that keep errors record them; the others,
 * which only count calls, let them pass.
 */
public interface ErrorProcessor {

    default void recordError(ErrorInfo errorInfo) {
    }
}
