package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;

/**
 * Purges a request context that was left behind: it is marked finished,
 * releases what it holds and is detached from the thread it was bound to.
 */
class NullHandler {

    void handle(TransactionContext context, DelayedReport report, CurrentRequestContext.PurgeReason reason) {
        if (context.isFinished()) {
            return;
        }
        context.setFinished(true);
        context.setSessionSlot(null);
        context.setHttpRequest(null);
        context.setPayload(null);
        context.setAttachment(null);
        InterceptionContext interceptionContext = report != null ? report.getInterceptionContext() : null;
        if (interceptionContext != null && interceptionContext.getThreadContext() == context) {
            interceptionContext.clearThreadContext();
        }
    }
}
