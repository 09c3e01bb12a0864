package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * A snapshot policy that the snapshot service asks, for each transaction, whether to collect a snapshot.
 * The policies name their methods in several ways; each name hands on to the next one, so that the
 * service's calls reach the form a policy implements. The service passes transaction contexts as exit call
 * contexts (the snapshot service hands its transaction contexts to the same methods).
 */
public interface SnapshotPolicyHandler {

    default SnapshotPolicy getPolicy() {
        return getSnapshotPolicy();
    }

    default SnapshotPolicy getSnapshotPolicy() {
        return null;
    }

    default void applyConfigurations(BTConfigurations configurations) {
        loadConfigurations(configurations);
    }

    default void loadConfigurations(BTConfigurations configurations) {
        applyConfiguration(configurations);
    }

    default void applyConfiguration(BTConfigurations configurations) {
    }

    default SnapshotSettings evaluate(ExitCallContext context, long btId) {
        return createSnapshot(context, btId);
    }

    default SnapshotSettings createSnapshot(ExitCallContext context, long btId) {
        return getSnapshot(context, btId);
    }

    default SnapshotSettings getSnapshot(ExitCallContext context, long btId) {
        return checkSnapshot(context, btId);
    }

    default SnapshotSettings checkSnapshot(ExitCallContext context, long btId) {
        if (context instanceof TransactionContext2) {
            return evaluateSnapshot((TransactionContext2) context, btId);
        }
        return SnapshotSettings.defaults;
    }

    default SnapshotSettings evaluateSnapshot(TransactionContext2 context, long btId) {
        return SnapshotSettings.defaults;
    }
}
