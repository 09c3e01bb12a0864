package com.fenvetra.ee.agent.util;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.EnumSet;
import java.util.Set;

public final class ExitCallTypes {
    private static final Set<TransactionExitPointType> UNTRACKED = EnumSet.of(TransactionExitPointType.NETWORK,
            TransactionExitPointType.CUSTOM_ASYNC);
    private static final Set<TransactionExitPointType> DATABASE = EnumSet.of(TransactionExitPointType.JDBC,
            TransactionExitPointType.DB, TransactionExitPointType.ADODOTNET);

    private static final Set<TransactionExitPointType> HIGH_VOLUME = EnumSet.of(TransactionExitPointType.JDBC,
            TransactionExitPointType.DB, TransactionExitPointType.ADODOTNET, TransactionExitPointType.CACHE,
            TransactionExitPointType.CASSANDRA);

    private ExitCallTypes() {
    }

    public static boolean isTracked(TransactionExitPointType type) {
        return type != null && !UNTRACKED.contains(type);
    }

    public static boolean isAsync(TransactionExitPointType type) {
        return type == TransactionExitPointType.CUSTOM_ASYNC;
    }

    public static boolean isHighVolume(TransactionExitPointType type) {
        return type != null && HIGH_VOLUME.contains(type);
    }

    public static boolean isDatabaseCall(TransactionExitPointType type) {
        return type != null && DATABASE.contains(type);
    }
}
