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

    public void setNewApplicationName(String newApplicationName) {
        this.newApplicationName = newApplicationName;
    }

    public String getNewComponentName() {
        return this.newComponentName;
    }

    public void setNewComponentName(String newComponentName) {
        this.newComponentName = newComponentName;
    }

    public String getNewNodeName() {
        return this.newNodeName;
    }

    public void setNewNodeName(String newNodeName) {
        this.newNodeName = newNodeName;
    }

    public String getNodeUniqueLocalId() {
        return this.nodeUniqueLocalId;
    }

    public void setNodeUniqueLocalId(String nodeUniqueLocalId) {
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

    public boolean isMoveNode() {
        return this.moveNode;
    }

    public void setMoveNode(boolean moveNode) {
        this.moveNode = moveNode;
    }
}
