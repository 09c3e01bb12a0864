package com.fenvetra.ee.controller.api.dto.transactionmonitor;

public final class TransactionEntryPointTypes {
    private TransactionEntryPointTypes() {
    }

    public static int count() {
        return TransactionEntryPointType.values().length;
    }
}
