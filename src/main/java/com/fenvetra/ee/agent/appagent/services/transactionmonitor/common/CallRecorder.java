package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;

/**
 * Connects exit calls with the backends that the controller resolved for
 * them.
 */
public final class CallRecorder {
    private CallRecorder() {
    }

    private static BackendInfo resolve(ExitCallInfo exitCallInfo) {
        ExitCallRegistry registry = AbstractExitCallInterceptor.getCache();
        if (registry == null || exitCallInfo == null) {
            return null;
        }
        BackendInfo backend = registry.getBackendForCall(exitCallInfo);
        return backend != null ? backend : registry.getResolvedBackend(exitCallInfo);
    }

    public static String getComponentId(BackendKey key) {
        if (key == null) {
            return null;
        }
        BackendInfo backend = resolve(key.getExitCallInfo());
        if (backend != null && backend.getComponentId() != null) {
            return String.valueOf(backend.getComponentId());
        }
        return key.getBackendId();
    }

    public static void record(ExitCallContext exitCall) {
        if (exitCall == null || exitCall.getBackend() != null) {
            return;
        }
        BackendInfo backend = resolve(exitCall.getExitCallInfo());
        if (backend != null) {
            exitCall.setBackend(backend);
        }
    }
}
