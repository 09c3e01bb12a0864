package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class SplitConfig implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private int splitOperationType;
    private String splitOperation;

    public SplitConfig() {
    }

    public int getSplitOperationType() {
        return this.splitOperationType;
    }

    public void setSplitOperationType(int splitOperationType) {
        this.splitOperationType = splitOperationType;
    }

    public String getSplitOperation() {
        return this.splitOperation;
    }

}
