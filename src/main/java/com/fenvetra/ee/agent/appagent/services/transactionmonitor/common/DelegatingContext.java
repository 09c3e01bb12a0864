package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContextDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ReflectiveRequestInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The thread side of a request context: who owns it, the objects and async
 * children it tracks, the exit call in progress and the call sequence. The
 * request data itself (payload, HTTP request, match rules) is kept by the
 * subclass; the context records are kept by the delegate.
 */
public abstract class DelegatingContext extends TransactionContext implements ReportTarget, RequestThreadContext {
    private static final long STALE_AFTER_MILLIS = 60000L;

    protected final TransactionContextDelegate delegate = new TransactionContextDelegate();

    private final List<Object> asyncChildren = new CopyOnWriteArrayList<Object>();
    private final Map<String, Object> requestAttributes = new ConcurrentHashMap<String, Object>();
    private volatile Object owner;
    private volatile boolean async;
    private volatile boolean lookupDone;
    private volatile long correlationId = -1L;
    private volatile Object correlation;
    private volatile TransactionContext3 matchContext;

    public abstract void setRecords(List<ContextRecord> records);

    public abstract List<ContextRecord> getRecords();

    public abstract BusinessTransactionType getTransactionType();

    public abstract List<IMatchPointRule> getMatchRules();

    public abstract long getStartTime();

    public abstract Object getPayload();

    public abstract Object getAttachment();

    public abstract Object getResult();

    public abstract HttpRequestInfo getHttpRequest();

    public abstract void setHttpRequest(HttpRequestInfo httpRequest);

    public abstract Map<String, String[]> getRequestParameters();

    public abstract void setServletRule(ServletMatchRule servletRule);

    public abstract ServletMatchRule getServletRule();

    public abstract boolean isFinished();

    public abstract boolean isExcluded();

    public boolean isActive() {
        return !isFinished();
    }

    public BusinessTransactionType getBusinessTransactionType() {
        return getTransactionType();
    }

    public List<String> getRuleNames() {
        List<String> names = new ArrayList<String>();
        for (IMatchPointRule rule : getMatchRules()) {
            names.add(String.valueOf(rule));
        }
        return names;
    }

    public TransactionContext3 getMatchContext() {
        if (this.matchContext == null) {
            this.matchContext = new TransactionContext3(getStartTime(), this.correlation != null
                    ? String.valueOf(this.correlationId) : null);
        }
        return this.matchContext;
    }

    public ThreadContext.TraceSettings getTraceSettings() {
        return new ThreadContext.TraceSettings(this.correlation != null);
    }

    public void setMatchRule(ServletMatchRule matchRule) {
        setServletRule(matchRule);
    }

    public ServletMatchRule getServletMatchRule() {
        return getServletRule();
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isUnowned() {
        return this.owner == null;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public Object getAffinity() {
        return this.owner;
    }

    public void setLookupDone(boolean lookupDone) {
        this.lookupDone = lookupDone;
    }

    public HttpRequestInfo getHttpRequestInfo() {
        return getHttpRequest();
    }

    public HttpRequestInfo getRequestInfo() {
        return getHttpRequest();
    }

    public void setRequestInfo(HttpRequestInfo requestInfo) {
        setHttpRequest(requestInfo);
    }

    public Object getRequest() {
        return getPayload();
    }

    public ReflectiveRequestInfo getHeaders() {
        HttpRequestInfo request = getHttpRequest();
        return request instanceof ReflectiveRequestInfo ? (ReflectiveRequestInfo) request : null;
    }

    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> parameters = getRequestParameters();
        return parameters != null ? parameters : Collections.<String, String[]>emptyMap();
    }

    public Map<String, Object> getRequestAttributes() {
        return this.requestAttributes;
    }

    public void addTrackedObject(Object tracked) {
        if (tracked != null) {
            this.asyncChildren.add(tracked);
        }
    }

    public List getAsyncChildren() {
        return this.asyncChildren;
    }

    public boolean isOrphaned() {
        return this.owner instanceof Thread && !((Thread) this.owner).isAlive();
    }

    public boolean isStale() {
        return System.currentTimeMillis() - getStartTime() > STALE_AFTER_MILLIS;
    }

    public boolean isRoot() {
        return !this.async;
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public boolean isSuppressed() {
        return isExcluded();
    }

    public boolean isSuspended() {
        return isFinished() || isExcluded();
    }

    public boolean isDiscoveryDisabled() {
        return this.lookupDone;
    }

    public boolean isCapturingExitCallData() {
        return !isSuspended();
    }

    public boolean isCollectingCallInfo() {
        return !isSuspended();
    }

    public Object getActiveNode() {
        return getExitCallContext() != null ? getExitCallContext() : getMatchContext();
    }

    public Object getStartNode() {
        return getMatchContext();
    }

    public Object getThreadState() {
        return this.owner;
    }

    public Object getState() {
        return getAttachment();
    }

    public Object getCapturedData() {
        return getResult();
    }

    public void removeInterceptorData(Object interceptor) {
        this.asyncChildren.remove(interceptor);
        this.requestAttributes.values().remove(interceptor);
    }

    public void setCorrelation(long correlationId, Object correlation) {
        this.correlationId = correlationId;
        this.correlation = correlation;
    }
}
