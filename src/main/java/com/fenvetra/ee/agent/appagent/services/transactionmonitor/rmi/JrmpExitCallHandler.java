package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the backend of a JRMP call after the remote endpoint that its correlation key identifies, or by the
 * RMI backend definitions when they are configured.
 */
public class JrmpExitCallHandler extends AbstractExitCallInterceptor {

    private static final Logger LOG = Logger.getLogger(JrmpExitCallHandler.class.getName());

    private static final String[] PROPERTY_KEYS = { RMIExitCallConstants.HOST.name(), RMIExitCallConstants.PORT.name(),
            RMIExitCallConstants.URL.name() };

    @Override
    public void onInvocation(Object invokedObject, String className, String methodName, Object[] params, Throwable thrown,
                             Object returnValue, TransactionContext context, ExitCallContext exitCallContext) {
        ruleConfig = RmiBackendConfig.getExitCalls();
        super.onInvocation(invokedObject, className, methodName, params, thrown, returnValue, context, exitCallContext);
    }

    @Override
    public String[] getParameterNames() {
        return new String[PROPERTY_KEYS.length];
    }

    @Override
    public String formatName(ExitCallContext context, Object obj) {
        return ((RmiCorrelationKey) context).buildKey(LOG);
    }

    @Override
    public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext context, Object obj) {
        RmiCorrelationKey key = (RmiCorrelationKey) context;
        String name = namingStrategy.getName();
        if (RMIExitCallConstants.HOST.name().equals(name)) {
            return key.getSourceName(LOG);
        }
        if (RMIExitCallConstants.PORT.name().equals(name)) {
            return key.getSourceId(LOG);
        }
        if (RMIExitCallConstants.URL.name().equals(name)) {
            return key.buildKey(LOG);
        }
        throw new IllegalStateException("Unknown RMI backend property " + name);
    }

    @Override
    protected Map<String, String> collectParameters(Object invokedObject, String className, String methodName,
                                                    Object[] params, Throwable thrown, Object returnValue,
                                                    ExitCallContext context) throws Exception {
        RmiCorrelationKey key = (RmiCorrelationKey) context;
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(RMIExitCallConstants.HOST.name(), key.getSourceName(LOG));
        properties.put(RMIExitCallConstants.PORT.name(), key.getSourceId(LOG));
        properties.put(RMIExitCallConstants.URL.name(), key.buildKey(LOG));
        return properties;
    }

    @Override
    protected String buildDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                      Throwable thrown, Object returnValue, ExitCallContext context,
                                      Map<String, String> resolvedNames, Map<String, String> orig) {
        String url = resolvedNames == null ? null : resolvedNames.get(RMIExitCallConstants.URL.name());
        return url != null ? url : ((RmiCorrelationKey) context).buildKey(LOG);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.RMI;
    }
}
