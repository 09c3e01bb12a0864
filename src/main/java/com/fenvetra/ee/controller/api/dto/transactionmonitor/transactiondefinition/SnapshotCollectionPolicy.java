package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

public class SnapshotCollectionPolicy implements SingularitySerializable {
    private static final long serialVersionUID = 1L;
    private boolean collectSnapshotOnSLAViolationEnabled;
    private boolean onWarningThresholdViolation;
    private int numberOfSnapshotsToCollectOnSLAViolation;
    private int onSLAViolationSnapshotCollectionDurationInMinutes;
    private int automaticSlowVolumePercentageThreshold;
    private int automaticErrorVolumePercentageThreshold;
    private boolean collectOutliersOnlyOnSLAViolation;
    private int maxAttemptsForOutliersOnSLAViolation;

    public boolean isCollectSnapshotOnSLAViolationEnabled() {
        return this.collectSnapshotOnSLAViolationEnabled;
    }

    public boolean isOnWarningThresholdViolation() {
        return this.onWarningThresholdViolation;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return this.numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return this.onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return this.automaticSlowVolumePercentageThreshold;
    }

    public int getAutomaticErrorVolumePercentageThreshold() {
        return this.automaticErrorVolumePercentageThreshold;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return this.collectOutliersOnlyOnSLAViolation;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return this.maxAttemptsForOutliersOnSLAViolation;
    }

}
