package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessSnapshotData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.List;

public interface PutRequest extends ServerRequest {
    void setNodeIdString(String nodeId);

    void setSegments(List<RequestSegmentData> segments);

    void setProcessSnapshots(List<ProcessSnapshotData> processSnapshots);

    ControllerContext createContext();

    boolean isLoggingEnabled();

    boolean isAccepted();

    String getStatus();
}
