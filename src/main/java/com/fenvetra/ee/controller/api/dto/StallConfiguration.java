package com.fenvetra.ee.controller.api.dto;

public class StallConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private int absoluteTimeInSecs;
    private int btSLAViolationMultiplier;

    public int getAbsoluteTimeInSecs() {
        return this.absoluteTimeInSecs;
    }

    public void setAbsoluteTimeInSecs(int absoluteTimeInSecs) {
        this.absoluteTimeInSecs = absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return this.btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }

    @Override
    public String toString() {
        return "stall(abs=" + this.absoluteTimeInSecs + "s, x" + this.btSLAViolationMultiplier + ")";
    }
}
