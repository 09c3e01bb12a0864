package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.rest.controller.request.PostRequest;

/**
 * Flags shared by the transaction monitor classes, and the reports of business
 * transaction registration exchanges to the agent debug listeners (sent by
 * {@link BtRegistrationReporter}).
 */
public final class AgentFlags {
    public static boolean toggleState;

    private AgentFlags() {
    }

    public static void reportRequest(PostRequest request) {
        BtRegistrationReporter.sendRegistration(request);
    }

    public static void reportExchange(PostRequest request, PostRequest response, Throwable error) {
        BtRegistrationReporter.sendRegistrationWithPayload(request, response, null);
    }
}
