package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ReflectiveRequestInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.List;
import java.util.Map;

public interface ThreadContext extends TrackedContext {

    boolean isActive();

    TransactionEntryPointType getEntryPointType();

    BusinessTransactionType getBusinessTransactionType();

    List<IMatchPointRule> getMatchRules();

    List<String> getRuleNames();

    TransactionContext3 getMatchContext();

    TraceSettings getTraceSettings();

    void setMatchRule(ServletMatchRule matchRule);

    ServletMatchRule getServletMatchRule();

    void setAsync(boolean async);

    long getStartTime();

    void setStartTime(long startTime);

    boolean isUnowned();

    void setOwner(Object owner);

    Object getAffinity();

    void setLookupDone(boolean lookupDone);

    HttpRequestInfo getHttpRequest();

    void setHttpRequest(HttpRequestInfo httpRequest);

    HttpRequestInfo getHttpRequestInfo();

    HttpRequestInfo getRequestInfo();

    void setRequestInfo(HttpRequestInfo requestInfo);

    Object getRequest();

    ReflectiveRequestInfo getHeaders();

    Map<String, String[]> getParameterMap();

    Map<String, Object> getRequestAttributes();

    void addTrackedObject(Object tracked);

    List getAsyncChildren();

    boolean isOrphaned();

    boolean isStale();

    boolean isRoot();

    boolean isCompleted();

    boolean isSuppressed();

    boolean isSuspended();

    boolean isDiscoveryDisabled();

    boolean isCapturingExitCallData();

    boolean isCollectingCallInfo();

    int getCallSequence();

    int getExitCallSequence();

    Object getActiveNode();

    Object getStartNode();

    Object getThreadState();

    Object getState();

    Object getCapturedData();

    void removeInterceptorData(Object interceptor);

    void setCorrelation(long correlationId, Object correlation);

    class TraceSettings {
        private final boolean traceRequested;

        public TraceSettings(boolean traceRequested) {
            this.traceRequested = traceRequested;
        }

        public boolean isTraceRequested() {
            return traceRequested;
        }
    }
}
