package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ProcessSnapshotData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private ProcessSnapshotDataSummary processSnapshotDataSummary;
    private ProcessCallGraphData snapshotData;
    private NameValuePair[] transactionProperties;
    private ProcCallElementBTData[] btCalls;

    public ProcessSnapshotDataSummary getProcessSnapshotDataSummary() {
        return this.processSnapshotDataSummary;
    }

    public void setProcessSnapshotDataSummary(ProcessSnapshotDataSummary processSnapshotDataSummary) {
        this.processSnapshotDataSummary = processSnapshotDataSummary;
    }

    public ProcessCallGraphData getSnapshotData() {
        return this.snapshotData;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public NameValuePair[] getTransactionProperties() {
        return this.transactionProperties;
    }

    public void setTransactionProperties(NameValuePair[] transactionProperties) {
        this.transactionProperties = transactionProperties;
    }

    public void setBtCalls(ProcCallElementBTData[] btCalls) {
        this.btCalls = btCalls;
    }
}
