package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * A method that receives messages: the index of its parameter that holds the
 * received message.
 */
public class MessageReceiverDefinition {
    private final String paramIndex;

    public MessageReceiverDefinition(String paramIndex) {
        this.paramIndex = paramIndex;
    }

    public String getParamIndex() {
        return this.paramIndex;
    }
}
