package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class NodeResolutionInfo implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private TransactionExitPointType exitPointType;
    private String exitPointSubtype;
    private NameValuePair[] properties;

    public NodeResolutionInfo() {
    }

    public NodeResolutionInfo(TransactionExitPointType exitPointType, String exitPointSubtype, NameValuePair[] properties) {
        this.exitPointType = exitPointType;
        this.exitPointSubtype = exitPointSubtype;
        this.properties = properties;
    }

    public TransactionExitPointType getExitPointType() {
        return this.exitPointType;
    }

    public String getExitPointSubtype() {
        return this.exitPointSubtype;
    }

    public NameValuePair[] getProperties() {
        return this.properties;
    }

    public void setProperties(NameValuePair[] properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return this.exitPointType + "/" + this.exitPointSubtype + " " + NameValuePair.convertNVPToCSV(this.properties);
    }
}
