package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Decides whether a request segment is held back instead of being sent at once.
 */
public interface SegmentFilter {

    boolean shouldDefer(RequestSegmentData segment, TransactionContext2 transaction, TransactionMonitor monitor);
}
