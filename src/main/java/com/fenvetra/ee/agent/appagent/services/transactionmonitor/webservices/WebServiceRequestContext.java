package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;

/**
 * The per-thread request context of a web service entry point, filled from the incoming call.
 */
public class WebServiceRequestContext extends LazyServiceMetadata {

    public TransactionContext3 resolve(IncomingWebServiceCall call) {
        reset();
        setSource(call);
        return this;
    }
}
