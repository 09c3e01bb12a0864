package com.fenvetra.ee.controller.api.dto;

public class AccountProfile implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean customExitPointsEnabled = true;
    private boolean dataCollectorsEnabled = true;
    private boolean informationPointsEnabled = true;

    public boolean isCustomExitPointsEnabled() {
        return this.customExitPointsEnabled;
    }

    public boolean isDataCollectorsEnabled() {
        return this.dataCollectorsEnabled;
    }

    public boolean isInformationPointsEnabled() {
        return this.informationPointsEnabled;
    }

}
