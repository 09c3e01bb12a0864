package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TopSummaryStatsRequestImpl extends RequestBase implements TopSummaryStatsRequest {
    static final String NAME = "top-summary-stats";

    private String nodeId;
    private List<TopSummaryStatsItem> items;

    public TopSummaryStatsRequestImpl(String host, int port, String machineId, AgentLogger logger) {
        super(host, port, machineId, logger);
    }

    public TopSummaryStatsRequestImpl(ControllerContext response, AgentLogger logger) {
        super(response, logger);
    }

    protected String getRequestName() {
        return NAME;
    }

    protected void writePayload(RequestXml xml) {
        xml.attribute("nodeId", this.nodeId);
        if (this.items == null) {
            return;
        }
        for (TopSummaryStatsItem item : this.items) {
            Map<String, Object> attributes = new LinkedHashMap<String, Object>();
            attributes.put("startTime", item.getStartTime());
            attributes.put("rollupType", item.getRollupType());
            attributes.put("fromComponentId", item.getFromComponentId());
            if (item.getToIdentifier() != null) {
                attributes.put("toComponentId", item.getToIdentifier().getComponentId());
                attributes.put("toUnresolvedBackendCallId", item.getToIdentifier().getUnresolvedBackendCallId());
            }
            if (item.getSnapshotIds() != null) {
                attributes.put("snapshotIds", String.join(",", item.getSnapshotIds()));
            }
            xml.child("item", attributes);
        }
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setItems(List<TopSummaryStatsItem> items) {
        this.items = items;
    }

    public ControllerContext execute() {
        return exchange();
    }

    public boolean isSuccess() {
        return isResponseOk();
    }
}
