package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;

import java.util.List;

/**
 * The RMI backend definitions in force, as the configuration last set them.
 */
final class RmiBackendConfig {

    private static volatile ExitCallCollection exitCalls = new ExitCallCollection();

    private RmiBackendConfig() {
    }

    static void setBackendDefinitions(List<BackendDefinition> definitions, boolean enabled) {
        exitCalls = new ExitCallCollection(enabled, definitions, BackendDefinition.getDefault());
    }

    static ExitCallCollection getExitCalls() {
        return exitCalls;
    }
}
