package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.HashMap;
import java.util.Map;

/**
 * Names the backend of a call to an Akka actor: the remote host and port of a remote actor, else the actor
 * system's address.
 */
class AkkaExitCallHandler extends AbstractExitCallInterceptor {

    private static final String ACTOR = "ACTOR";
    private static final String ADDRESS = "ADDRESS";
    private static final String HOST = "HOST";

    @Override
    public String[] getParameterNames() {
        return new String[3];
    }

    @Override
    public String formatName(ExitCallContext context, Object obj) {
        return backendName((AkkaExitCall) context);
    }

    @Override
    public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext context, Object obj) {
        AkkaExitCall call = (AkkaExitCall) context;
        String name = namingStrategy.getName();
        if (ACTOR.equals(name)) {
            return call.getPrimaryDetail();
        }
        if (ADDRESS.equals(name)) {
            return String.valueOf(call.getSecondaryDetail());
        }
        if (HOST.equals(name)) {
            return call.getOptionalDetail();
        }
        throw new IllegalStateException("Unknown Akka backend property " + name);
    }

    @Override
    protected Map<String, String> collectParameters(Object invokedObject, String className, String methodName,
                                                    Object[] params, Throwable thrown, Object returnValue,
                                                    ExitCallContext context) throws Exception {
        AkkaExitCall call = (AkkaExitCall) context;
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(ACTOR, call.getPrimaryDetail());
        properties.put(ADDRESS, String.valueOf(call.getSecondaryDetail()));
        if (call.getOptionalDetail() != null) {
            properties.put(HOST, call.getOptionalDetail());
        }
        return properties;
    }

    @Override
    protected String buildDisplayName(Object invokedObject, String className, String methodName, Object[] params,
                                      Throwable thrown, Object returnValue, ExitCallContext context,
                                      Map<String, String> resolvedNames, Map<String, String> orig) {
        return backendName((AkkaExitCall) context);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    private static String backendName(AkkaExitCall call) {
        if (call.getOptionalDetail() != null) {
            return call.getOptionalDetail();
        }
        return call.getSecondaryDetail() != null ? String.valueOf(call.getSecondaryDetail()) : call.getPrimaryDetail();
    }
}
