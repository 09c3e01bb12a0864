package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.rest.controller.request.PostRequest;

/**
 * Flags shared by the transaction monitor classes and the reports of business
 * transaction registration exchanges to the agent debug listeners.
 */
public final class AgentFlags {
    public static boolean toggleState;

    private static final String REQUEST = "bt-registration-request";
    private static final String EXCHANGE = "bt-registration-exchange";

    private AgentFlags() {
    }

    public static void reportRequest(PostRequest request) {
        AgentDebugEventSender.getInstance().onEvent(new AgentDebugBTRegistrationEvent(REQUEST, request));
    }

    public static void reportExchange(PostRequest request, PostRequest response, Throwable error) {
        AgentDebugEventSender.getInstance().onEvent(
                new AgentDebugBTRegistrationEvent(EXCHANGE, request, response, error));
    }
}
