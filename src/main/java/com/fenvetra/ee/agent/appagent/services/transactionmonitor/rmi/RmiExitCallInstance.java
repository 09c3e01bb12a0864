package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallCollection;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One RMI call to a remote endpoint: the backend is named after the endpoint, or by the first RMI backend
 * definition that matches its host, port and URL.
 */
public class RmiExitCallInstance extends AbstractExitCallInterceptor2 {

    private static final String[] PROPERTY_KEYS = { RMIExitCallConstants.HOST.name(), RMIExitCallConstants.PORT.name(),
            RMIExitCallConstants.URL.name() };

    private final RmiEndpoint endpoint;
    private BackendDefinition definition;

    public RmiExitCallInstance(MethodExecutionEnvironment mee, RmiEndpoint endpoint) {
        super(mee);
        this.endpoint = endpoint;
    }

    @Override
    public boolean isEnabled() {
        return RmiBackendConfig.getExitCalls().isEnabled();
    }

    @Override
    public String[] getParameterNames() {
        return new String[PROPERTY_KEYS.length];
    }

    @Override
    public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext exitCallContext, Object obj) {
        String name = namingStrategy.getName();
        if (RMIExitCallConstants.HOST.name().equals(name)) {
            return endpoint.getHost();
        }
        if (RMIExitCallConstants.PORT.name().equals(name)) {
            return endpoint.getPort();
        }
        if (RMIExitCallConstants.URL.name().equals(name)) {
            return endpoint.getIdentifier();
        }
        throw new IllegalStateException("Unknown RMI backend property " + name);
    }

    @Override
    public BackendKey createExitCall() {
        ExitCallCollection exitCalls = RmiBackendConfig.getExitCalls();
        List<BackendDefinition> definitions = exitCalls.getDefinitions();
        if (exitCalls.isDefaultNaming() || definitions == null || definitions.isEmpty()) {
            return createExitCallForKey(endpoint.getIdentifier());
        }
        ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext();
        Object invoked = this.environment.getInvokedObject();
        this.definition = selectMatchingRule(definitions, getParameterNames(), exitCallContext, invoked);
        if (this.definition == null) {
            return null;
        }
        return createExitCallForKey(buildNameFromRule(this.definition, getParameterNames(), exitCallContext, invoked));
    }

    @Override
    protected Map<String, String> getProperties(ExitCallContext exitCallContext) throws Exception {
        if (this.definition != null) {
            return extractParameters(getParameterNames(), this.definition, exitCallContext,
                    this.environment.getInvokedObject());
        }
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(RMIExitCallConstants.HOST.name(), endpoint.getHost());
        properties.put(RMIExitCallConstants.PORT.name(), endpoint.getPort());
        properties.put(RMIExitCallConstants.URL.name(), endpoint.getIdentifier());
        return properties;
    }

    @Override
    protected String formatProperties(Map<String, String> properties, Map<String, String> additionalProperties) {
        if (this.definition == null || properties == null || properties.isEmpty()) {
            return endpoint.getIdentifier();
        }
        return composeName(PROPERTY_KEYS, new String[PROPERTY_KEYS.length], properties, this.definition);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }
}
