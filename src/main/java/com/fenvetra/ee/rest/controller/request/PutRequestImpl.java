package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PutRequestImpl extends RequestBase implements PutRequest {
    static final String NAME = "snapshots";
    static final String ACCEPTED = "accepted";

    private String nodeId;
    private List<RequestSegmentData> segments;
    private List<ProcessSnapshotData> processSnapshots;

    public PutRequestImpl(AgentLogger logger, String host, int port, String machineId) {
        super(host, port, machineId, logger);
    }

    public PutRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        xml.attribute("nodeId", this.nodeId);
        if (this.segments != null) {
            for (RequestSegmentData segment : this.segments) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                attributes.put("requestGUID", segment.getRequestGUID());
                attributes.put("btId", segment.getBusinessTransactionId());
                attributes.put("timeTaken", segment.getTimeTakenInMilliSecs());
                attributes.put("summary", segment.getSummary());
                attributes.put("userExperience", segment.getUserExperience());
                attributes.put("firstInChain", segment.isFirstInChain());
                xml.child("segment", attributes);
            }
        }
        if (this.processSnapshots != null) {
            for (ProcessSnapshotData data : this.processSnapshots) {
                Map<String, Object> attributes = new LinkedHashMap<String, Object>();
                if (data.getProcessSnapshotDataSummary() != null) {
                    attributes.put("requestId", data.getProcessSnapshotDataSummary().getSnapshotRequestID());
                    attributes.put("requestGUID", data.getProcessSnapshotDataSummary().getRequestGUID());
                    attributes.put("timeTaken", data.getProcessSnapshotDataSummary().getTimeTakenInMilliSecs());
                }
                xml.child("process-snapshot", attributes);
            }
        }
    }

    public void setNodeIdString(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setSegments(List<RequestSegmentData> segments) {
        this.segments = segments;
    }

    public void setProcessSnapshots(List<ProcessSnapshotData> processSnapshots) {
        this.processSnapshots = processSnapshots;
    }

    public ControllerContext createContext() {
        return exchange();
    }

    public boolean isLoggingEnabled() {
        return isRequestLoggingEnabled();
    }

    public boolean isAccepted() {
        String accepted = getResponseAttribute(ACCEPTED);
        return accepted != null ? Boolean.parseBoolean(accepted) : isResponseOk();
    }

    public String getStatus() {
        return getStatusMessage();
    }
}
