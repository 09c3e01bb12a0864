package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Decides which exit points are tracked under their own name and which are
 * left out.
 */
public interface ExitPointFilter {

    boolean isTrackable(TransactionExitPointType type, String name);

    String resolveExitPointName(TransactionExitPointType type, String name);

    boolean isFiltered(String name);

    boolean isExcluded(String name);

    default String resolveName(TransactionExitPointType type, String name) {
        return resolveExitPointName(type, name);
    }

    default boolean isPredefinedService(TransactionExitPointType type, String name) {
        return !isTrackable(type, name);
    }
}
