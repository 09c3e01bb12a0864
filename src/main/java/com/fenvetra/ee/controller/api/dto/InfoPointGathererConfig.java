package com.fenvetra.ee.controller.api.dto;

public class InfoPointGathererConfig extends AAppComponentConfigObject implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private InstrumentationPoint instrumentationPoint;
    private boolean enabled;

    public InstrumentationPoint getInstrumentationPoint() {
        return this.instrumentationPoint;
    }

    public void setInstrumentationPoint(InstrumentationPoint instrumentationPoint) {
        this.instrumentationPoint = instrumentationPoint;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
