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

    public void setCollectSnapshotOnSLAViolationEnabled(boolean collectSnapshotOnSLAViolationEnabled) {
        this.collectSnapshotOnSLAViolationEnabled = collectSnapshotOnSLAViolationEnabled;
    }

    public boolean isOnWarningThresholdViolation() {
        return this.onWarningThresholdViolation;
    }

    public void setOnWarningThresholdViolation(boolean onWarningThresholdViolation) {
        this.onWarningThresholdViolation = onWarningThresholdViolation;
    }

    public int getNumberOfSnapshotsToCollectOnSLAViolation() {
        return this.numberOfSnapshotsToCollectOnSLAViolation;
    }

    public void setNumberOfSnapshotsToCollectOnSLAViolation(int numberOfSnapshotsToCollectOnSLAViolation) {
        this.numberOfSnapshotsToCollectOnSLAViolation = numberOfSnapshotsToCollectOnSLAViolation;
    }

    public int getOnSLAViolationSnapshotCollectionDurationInMinutes() {
        return this.onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public void setOnSLAViolationSnapshotCollectionDurationInMinutes(int onSLAViolationSnapshotCollectionDurationInMinutes) {
        this.onSLAViolationSnapshotCollectionDurationInMinutes = onSLAViolationSnapshotCollectionDurationInMinutes;
    }

    public int getAutomaticSlowVolumePercentageThreshold() {
        return this.automaticSlowVolumePercentageThreshold;
    }

    public void setAutomaticSlowVolumePercentageThreshold(int automaticSlowVolumePercentageThreshold) {
        this.automaticSlowVolumePercentageThreshold = automaticSlowVolumePercentageThreshold;
    }

    public int getAutomaticErrorVolumePercentageThreshold() {
        return this.automaticErrorVolumePercentageThreshold;
    }

    public void setAutomaticErrorVolumePercentageThreshold(int automaticErrorVolumePercentageThreshold) {
        this.automaticErrorVolumePercentageThreshold = automaticErrorVolumePercentageThreshold;
    }

    public boolean isCollectOutliersOnlyOnSLAViolation() {
        return this.collectOutliersOnlyOnSLAViolation;
    }

    public void setCollectOutliersOnlyOnSLAViolation(boolean collectOutliersOnlyOnSLAViolation) {
        this.collectOutliersOnlyOnSLAViolation = collectOutliersOnlyOnSLAViolation;
    }

    public int getMaxAttemptsForOutliersOnSLAViolation() {
        return this.maxAttemptsForOutliersOnSLAViolation;
    }

    public void setMaxAttemptsForOutliersOnSLAViolation(int maxAttemptsForOutliersOnSLAViolation) {
        this.maxAttemptsForOutliersOnSLAViolation = maxAttemptsForOutliersOnSLAViolation;
    }
}
