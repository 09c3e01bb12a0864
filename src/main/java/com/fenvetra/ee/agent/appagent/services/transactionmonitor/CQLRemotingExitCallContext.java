package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An exit call to a Cassandra cluster over the CQL remoting protocol: the description of the remote
 * end and the properties that identify its backend.
 */
public class CQLRemotingExitCallContext extends ExitCallContext {
    private String backendDescription;
    private Map<String, String> identityProperties = Collections.emptyMap();

    public CQLRemotingExitCallContext(CQLRemotingResponseExitInterceptor interceptor) {
        super(interceptor);
    }

    public String getBackendDescription() {
        return backendDescription;
    }

    public void setBackendDescription(String backendDescription) {
        this.backendDescription = backendDescription;
    }

    public void setIdentityProperties(Map identityProperties) {
        Map<String, String> properties = new HashMap<String, String>();
        if (identityProperties != null) {
            for (Object entry : identityProperties.entrySet()) {
                Map.Entry<?, ?> pair = (Map.Entry<?, ?>) entry;
                properties.put(String.valueOf(pair.getKey()), String.valueOf(pair.getValue()));
            }
        }
        this.identityProperties = properties;
    }

    public ExitCallInfo toExitCallInfo() {
        ExitCallInfo info = new ExitCallInfo(TransactionExitPointType.CASSANDRA, identityProperties);
        info.setDisplayName(backendDescription);
        return info;
    }
}
