package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.EnumUtils;

/**
 * Fills a request segment from the transaction it belongs to, and holds a segment back while the end user
 * data of its request is still to come.
 */
class SnapshotDataEnricher implements SegmentFilter {

    void enrich(RequestSegmentData segment, SnapshotTransactionContext context) {
        segment.setRequestGUID(context.getRequestGuid());
        RequestUserExperience experience = context.getUserExperience();
        if (experience != null) {
            segment.setUserExperience(EnumUtils.enumNameCopy(experience, experience));
        }
        segment.setThreadID(context.getThreadId());
        segment.setThreadName(context.getThreadName());
    }

    public boolean shouldDefer(RequestSegmentData segment, TransactionContext2 transaction, TransactionMonitor monitor) {
        EumRecorder recorder = transaction.getEumRecorder();
        return recorder != null && !recorder.isSnapshotComplete();
    }
}
