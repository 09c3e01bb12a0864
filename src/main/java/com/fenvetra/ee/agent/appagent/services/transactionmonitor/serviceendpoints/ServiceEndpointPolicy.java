package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;

public interface ServiceEndpointPolicy {
    boolean isSuppressed(InterceptionContext interceptionContext);

    Long resolveEndpointId(ResolvedEntryPoint entryPoint);
}
