package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPExitCallConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend definitions of the remoting exit calls (Thrift and the like) that the correlation
 * configuration applies, and the resolution of each such call's backend from the host and port
 * that the call is directed at.
 */
public final class TransactionConfigManager implements ExitCallHandler {
    private static final TransactionConfigManager instance = new TransactionConfigManager();

    private volatile List<BackendDefinition> definitions = Collections.emptyList();
    private volatile BackendDefinition defaultBackend;

    private TransactionConfigManager() {
    }

    public static TransactionConfigManager getInstance() {
        return instance;
    }

    public void applyDefinitions(List<BackendDefinition> definitions, boolean reinstrument,
            BackendDefinition defaultBackend) {
        this.definitions = definitions != null ? definitions : Collections.<BackendDefinition>emptyList();
        this.defaultBackend = defaultBackend;
        if (reinstrument) {
            TransactionMonitorService.getTransactionMonitor().reinstrument();
        }
    }

    public List<BackendDefinition> getDefinitions() {
        return definitions;
    }

    public NameValuePair[] getProperties() {
        BackendDefinition backend = defaultBackend;
        if (backend == null) {
            return new NameValuePair[0];
        }
        String[] names = backend.getPropertyNames();
        String[] values = backend.getIdentityValues();
        NameValuePair[] properties = new NameValuePair[names.length];
        for (int i = 0; i < names.length; i++) {
            properties[i] = new NameValuePair(names[i], values != null && i < values.length ? values[i] : null);
        }
        return properties;
    }

    public void onInvocation(Object invokedObject, String className, String methodName, Object[] params,
            Throwable thrown, Object returnValue, TransactionContext context, ExitCallContext exitCallContext) {
        if (!(exitCallContext instanceof BackendIdentityResolver)) {
            return;
        }
        BackendIdentityResolver resolver = (BackendIdentityResolver) exitCallContext;
        String key = resolver.buildKey(invokedObject);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(HTTPExitCallConstants.HOST.name(), resolver.getHost());
        if (resolver.getPort() != null) {
            properties.put(HTTPExitCallConstants.PORT.name(), resolver.getPort());
        }
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.THRIFT, properties);
        info.setDisplayName(key);
        resolver.setBackendDefinition(defaultBackend);
        ExitCallRegistry registry = AbstractExitCallInterceptor.getCache();
        BackendInfo backend = registry != null ? registry.getBackendForCall(info) : null;
        if (backend != null && backend.getId() != null) {
            resolver.setBackend(backend);
            return;
        }
        resolver.setBackend(info);
        if (registry != null) {
            registry.assignOverflowBackend(info, key);
        }
    }

    public boolean isEnabled() {
        return defaultBackend != null || !definitions.isEmpty();
    }
}
