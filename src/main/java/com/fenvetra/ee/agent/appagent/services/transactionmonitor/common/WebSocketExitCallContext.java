package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit call context of a web socket call: the endpoint (URI) the socket talks to.
 */
public class WebSocketExitCallContext extends ExitCallContext {

    private volatile String endpoint;

    public WebSocketExitCallContext() {
        super();
    }

    public WebSocketExitCallContext(String endpoint) {
        super();
        this.endpoint = endpoint;
    }

    /** @return the endpoint the socket is connected to, or null when unknown */
    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public TransactionExitPointType getWebSocketExitPointType() {
        return TransactionExitPointType.WEBSOCKET;
    }
}
