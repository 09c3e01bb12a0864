package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.RequestDataCollector;

/**
 * The HTTP part of the transaction monitor's bookkeeping: the thread context learns the HTTP request of the
 * transaction it runs, and a stalled request's snapshot candidate gets the data of that request.
 */
public final class AgentConfig {

    private AgentConfig() {
    }

    public static void bindThreadContext(TransactionContext2 transactionContext, ThreadContext threadContext) {
        if (transactionContext == null || threadContext == null) {
            return;
        }
        TransactionContext3 requestInfo = transactionContext.getServiceContext();
        if (requestInfo instanceof HttpRequestInfo && threadContext.getHttpRequest() == null) {
            threadContext.setHttpRequest((HttpRequestInfo) requestInfo);
        }
    }

    public static void notifyStall(ExitCallContext exitCallContext, ThreadContext threadContext) {
        if (exitCallContext == null || threadContext == null || !exitCallContext.hasCandidate()) {
            return;
        }
        HttpRequestInfo request = threadContext.getHttpRequest();
        Candidate candidate = exitCallContext.getCandidate();
        if (request != null && candidate != null) {
            RequestDataCollector.collectRequestData(request, candidate);
        }
    }
}
