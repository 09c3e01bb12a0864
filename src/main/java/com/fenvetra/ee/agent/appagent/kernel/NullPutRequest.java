package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.rest.controller.request.PutRequest;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.List;

class NullPutRequest extends NullServerRequest implements PutRequest {
    public void setNodeIdString(String nodeId) {
    }

    public void setSegments(List<RequestSegmentData> segments) {
    }

    public void setProcessSnapshots(List<ProcessSnapshotData> processSnapshots) {
    }

    public ControllerContext createContext() {
        ControllerContext context = new ControllerContext();
        context.setDisabled(true);
        return context;
    }

    public boolean isLoggingEnabled() {
        return false;
    }

    public boolean isAccepted() {
        return false;
    }

    public String getStatus() {
        return SUMMARY;
    }
}
