package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TimeTracker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionData;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.List;

/**
 * Carries the request data of an agent's snapshot into the request segment that reports it.
 */
class SnapshotCallback implements TransactionData {
    private final TimeTracker timeTracker;
    private final PHPAgentProtobufs.Snapshot snapshot;
    private final String urlPath;
    private final String sessionId;
    private final PHPAgentProtobufs.HTTPRequestData requestData;
    private final List<NameValuePair> properties;

    SnapshotCallback(AgentProxyService service, TimeTracker timeTracker, PHPAgentProtobufs.Snapshot snapshot, String urlPath,
                     String sessionId, PHPAgentProtobufs.HTTPRequestData requestData, List<NameValuePair> properties) {
        this.timeTracker = timeTracker;
        this.snapshot = snapshot;
        this.urlPath = urlPath;
        this.sessionId = sessionId;
        this.requestData = requestData;
        this.properties = properties;
    }

    public void fillSegment(RequestSegmentData segment) {
        segment.setUrl(urlPath);
        if (sessionId != null && sessionId.length() > 0) {
            segment.setHttpSessionID(sessionId);
        }
        if (requestData.hasResponseCode()) {
            segment.setHttpResponseCode(requestData.getResponseCode());
        }
        segment.setTransactionProperties(properties.toArray(new NameValuePair[properties.size()]));
        AgentProxyService.markPartialSnapshotIfDelayed(segment, timeTracker, snapshot);
    }
}
