package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class ExitPointTypes {
    private ExitPointTypes() {
    }

    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
