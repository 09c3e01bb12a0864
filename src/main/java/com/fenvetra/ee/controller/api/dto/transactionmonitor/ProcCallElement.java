package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public class ProcCallElement extends CallElement {
    private static final long serialVersionUID = 1L;
    private ProcCallElementBTData[] procCallElementBTDataArr;

    public void setProcCallElementBTDataArr(ProcCallElementBTData[] procCallElementBTDataArr) {
        this.procCallElementBTDataArr = procCallElementBTDataArr;
    }
}
