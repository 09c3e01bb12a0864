package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;

/**
 * Per exit point type: whether its calls are monitored, captured only in
 * snapshots, left out of snapshots or recorded without details.
 */
public class ExitPointConfig {
    private final int count = EnumUtils.enumConstantCount(TransactionExitPointType.class);
    private final boolean[] snapshotOnly = new boolean[count];
    private final boolean[] suppressedInSnapshot = new boolean[count];
    private final boolean[] detailCaptureDisabled = new boolean[count];

    public boolean isDisabled(TransactionExitPointType type) {
        boolean[] enabled = TransactionMonitorService.exitPointEnabled;
        int index = EnumUtils.enumOrdinal(type);
        return index < enabled.length && !enabled[index];
    }

    public boolean isExitPointDisabled(TransactionExitPointType type) {
        return isDisabled(type);
    }

    public boolean isCallDisabled(TransactionExitPointType type, ExitCallContext call) {
        return isDisabled(type) || (call != null && call.isAbandoned());
    }

    public boolean isSnapshotOnly(TransactionExitPointType type) {
        return snapshotOnly[EnumUtils.enumOrdinal(type)];
    }

    public boolean isSuppressedInSnapshot(TransactionExitPointType type) {
        return suppressedInSnapshot[EnumUtils.enumOrdinal(type)];
    }

    public boolean isDisabledInSnapshot(TransactionExitPointType type) {
        return isDisabled(type) || isSuppressedInSnapshot(type);
    }

    public boolean isSnapshotDisabled(TransactionExitPointType type, ExitCallContext call) {
        return isDisabledInSnapshot(type);
    }

    public boolean isDetailCaptureDisabled(TransactionExitPointType type) {
        return detailCaptureDisabled[EnumUtils.enumOrdinal(type)];
    }
}
