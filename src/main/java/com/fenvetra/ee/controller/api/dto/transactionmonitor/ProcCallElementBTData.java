package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class ProcCallElementBTData implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private long btID;
    private String btSnapGUID;
    private int count;
    private long totalTime;

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public void setBtSnapGUID(String btSnapGUID) {
        this.btSnapGUID = btSnapGUID;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }
}
