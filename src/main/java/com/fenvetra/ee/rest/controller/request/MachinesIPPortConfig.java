package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import java.util.Map;

public class MachinesIPPortConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long timestamp;
    private String nodeName;
    private Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsUnresolvedIdVsResolutionInfo;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public Map<Long, Map<Long, NodeResolutionInfo[]>> getComponentIdVsUnresolvedIdVsResolutionInfo() {
        return this.componentIdVsUnresolvedIdVsResolutionInfo;
    }

}
