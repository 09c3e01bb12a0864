package com.fenvetra.ee.controller.api.dto;

public class ReregisterNodeTicket implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private String newApplicationName;
    private String newComponentName;
    private String newNodeName;
    private String nodeUniqueLocalId;
    private boolean moveNode;

    public String getNewApplicationName() {
        return this.newApplicationName;
    }

    public String getNewComponentName() {
        return this.newComponentName;
    }

    public String getNewNodeName() {
        return this.newNodeName;
    }

    public String getNodeUniqueLocalId() {
        return this.nodeUniqueLocalId;
    }

    public boolean isMoveNode() {
        return this.moveNode;
    }

}
