package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;

public class ApplicationConfiguration implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private CallGraphConfiguration callGraphConfiguration;
    private InstrumentationLevel instrumentationLevel = InstrumentationLevel.PRODUCTION;
    private long lastModificationTimestamp;
    private int snapshotQuietTimePostSLAFailureInMinutes;

    public CallGraphConfiguration getCallGraphConfiguration() {
        return this.callGraphConfiguration;
    }

    public InstrumentationLevel getInstrumentationLevel() {
        return this.instrumentationLevel;
    }

    public long getLastModificationTimestamp() {
        return this.lastModificationTimestamp;
    }

    public int getSnapshotQuietTimePostSLAFailureInMinutes() {
        return this.snapshotQuietTimePostSLAFailureInMinutes;
    }

}
