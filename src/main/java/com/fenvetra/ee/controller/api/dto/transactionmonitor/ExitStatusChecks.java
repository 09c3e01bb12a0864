package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class ExitStatusChecks {
    static final String NORMAL = "NORMAL";

    private ExitStatusChecks() {
    }

    public static boolean isNormal(String exitStatus) {
        return exitStatus == null || exitStatus.length() == 0 || NORMAL.equalsIgnoreCase(exitStatus.trim());
    }
}
