package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class TransactionExitPointTypes {
    private TransactionExitPointTypes() {
    }

    public static int count() {
        return TransactionExitPointType.values().length;
    }
}
