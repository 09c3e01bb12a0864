package com.appdynamics.ee.agent.proxy;

/**
 * A request taken from the client socket: the routing id of the agent that sent it and its payload.
 */
class ReplyMessage {
    private byte[] request;
    private byte[] params;

    ReplyMessage(byte[] request) {
        this.request = request;
    }

    byte[] getRequest() {
        return request;
    }

    void setRequest(byte[] request) {
        this.request = request;
    }

    byte[] getParams() {
        return params;
    }

    void setParams(byte[] params) {
        this.params = params;
    }
}
