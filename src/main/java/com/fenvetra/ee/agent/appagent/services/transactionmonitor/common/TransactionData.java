package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

/**
 * Data of a transaction that is added to the request segment of its snapshot.
 */
public interface TransactionData {
    void fillSegment(RequestSegmentData segment);
}
