package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceLocator implements ExitCallHandler {
    private static final ServiceLocator instance = new ServiceLocator();

    private volatile List<BackendDefinition> backends = Collections.emptyList();
    private volatile BackendDefinition defaultBackend;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    public static ExitCallHandler getExitCallHandler() {
        return instance;
    }

    public void updateBackends(List<BackendDefinition> backends, boolean forceReinstrument,
                               BackendDefinition defaultBackend) {
        this.backends = backends;
        this.defaultBackend = defaultBackend;
        if (forceReinstrument) {
            TransactionMonitorService.getTransactionMonitor().reinstrument();
        }
    }

    public void onInvocation(Object invokedObject, String className, String methodName, Object[] params,
                             Throwable thrown, Object returnValue, TransactionContext context,
                             ExitCallContext exitCallContext) {
        if (!(exitCallContext instanceof HttpTransactionConfig)) {
            return;
        }
        HttpExitCall call = ((HttpTransactionConfig) exitCallContext).getDefinition();
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(HTTPExitCallConstants.HOST.name(), call.getHost());
        properties.put(HTTPExitCallConstants.PORT.name(), String.valueOf(call.getPort()));
        properties.put(HTTPExitCallConstants.URI.name(), call.getPath());
        if (call.getQuery() != null) {
            properties.put(HTTPExitCallConstants.QUERY_STRING.name(), call.getQuery());
        }
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.HTTP, properties);
        info.setDisplayName(call.getLabel());
        exitCallContext.setBackendDefinition(this.defaultBackend);
        ExitCallRegistry registry = AbstractExitCallInterceptor.getCache();
        BackendInfo backend = registry.getBackendForCall(info);
        if (backend != null && backend.getId() != null) {
            exitCallContext.setBackend(backend);
            return;
        }
        exitCallContext.setBackend(info);
        registry.assignOverflowBackend(info, call.getLabel());
    }

    public boolean isEnabled() {
        return this.defaultBackend != null || !this.backends.isEmpty();
    }
}
