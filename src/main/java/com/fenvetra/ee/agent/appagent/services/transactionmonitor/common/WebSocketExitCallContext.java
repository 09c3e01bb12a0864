package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;


/**
 * Exit call context of a web socket call: the endpoint (URI) the socket talks to.
 */
public class WebSocketExitCallContext extends ExitCallContext {

    private volatile String endpoint;

    public WebSocketExitCallContext() {
        super();
    }

    /** @return the endpoint the socket is connected to, or null when unknown */
    public String getEndpoint() {
        return endpoint;
    }
}
