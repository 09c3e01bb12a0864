package com.fenvetra.ee.controller.api.dto;

public class UnresolvedBackendCallInfo extends APersistentObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long applicationComponentId;
    private long destinationApplicationId;
    private String displayName;
    private NameValuePair[] metaInfo;
    private NodeResolutionInfo resolutionInfo;

    public long getApplicationComponentId() {
        return this.applicationComponentId;
    }

    public void setApplicationComponentId(long applicationComponentId) {
        this.applicationComponentId = applicationComponentId;
    }

    public long getDestinationApplicationId() {
        return this.destinationApplicationId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMetaInfo(NameValuePair[] metaInfo) {
        this.metaInfo = metaInfo;
    }

    public NodeResolutionInfo getResolutionInfo() {
        return this.resolutionInfo;
    }

    public void setResolutionInfo(NodeResolutionInfo resolutionInfo) {
        this.resolutionInfo = resolutionInfo;
    }

    @Override
    public String toString() {
        return "UnresolvedBackendCallInfo[" + getId() + ", " + this.displayName + ", " + this.resolutionInfo + "]";
    }
}
