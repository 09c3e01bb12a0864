package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NotSerialized;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class CallGraph implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private CallElement root;
    private int totalElementCount;
    private boolean dataTruncated;
    private String dataTruncationMessage;
    private String excludedPackages;
    private boolean cpuTimeEnabled;
    private boolean extendedCpuTimeEnabled;
    private HotspotCallGraph hotspotCallGraph;
    @NotSerialized
    private transient Object callElementQueue;

    public CallElement getRoot() {
        return this.root;
    }

    public void setRoot(CallElement root) {
        this.root = root;
    }

    public int getTotalElementCount() {
        return this.totalElementCount;
    }

    public void setTotalElementCount(int totalElementCount) {
        this.totalElementCount = totalElementCount;
    }

    public boolean isDataTruncated() {
        return this.dataTruncated;
    }

    public void setDataTruncated(boolean dataTruncated) {
        this.dataTruncated = dataTruncated;
    }

    public void setDataTruncationMessage(String dataTruncationMessage) {
        this.dataTruncationMessage = dataTruncationMessage;
    }

    public void setExcludedPackages(String excludedPackages) {
        this.excludedPackages = excludedPackages;
    }

    public void setCpuTimeEnabled(boolean cpuTimeEnabled) {
        this.cpuTimeEnabled = cpuTimeEnabled;
    }

    public void setExtendedCpuTimeEnabled(boolean extendedCpuTimeEnabled) {
        this.extendedCpuTimeEnabled = extendedCpuTimeEnabled;
    }

    public HotspotCallGraph getHotspotCallGraph() {
        return this.hotspotCallGraph;
    }

    public void setHotspotCallGraph(HotspotCallGraph hotspotCallGraph) {
        this.hotspotCallGraph = hotspotCallGraph;
    }

    public void setCallElementQueue(Object callElementQueue) {
        this.callElementQueue = callElementQueue;
    }
}
