package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class SnapshotExitCallUtil {
    private SnapshotExitCallUtil() {
    }

    public static boolean isErrorCall(SnapshotExitCall exitCall) {
        String details = exitCall.getErrorDetails();
        return details != null && details.length() > 0;
    }
}
