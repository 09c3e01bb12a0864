package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.Collection;

/**
 * Holds the request segments that were held back, until the snapshot sender takes them for sending.
 */
public interface DeferredSegmentStore {

    void defer(RequestSegmentData segment, String requestKey, String requestName);

    Collection<RequestSegmentData> takeSegments();
}
