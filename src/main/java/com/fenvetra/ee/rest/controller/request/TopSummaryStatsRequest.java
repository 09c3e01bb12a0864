package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.util.spi.ControllerContext;

import java.util.List;

public interface TopSummaryStatsRequest extends ServerRequest {
    void setNodeId(String nodeId);

    void setItems(List<TopSummaryStatsItem> items);

    ControllerContext execute();

    boolean isSuccess();

    boolean isRequestLoggingEnabled();

    String getStatusMessage();
}
