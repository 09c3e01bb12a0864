package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.CacheKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.EndpointInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.StallWatchdog;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the transaction monitor for one thread: the transaction and thread
 * contexts the monitor keeps for it, requests waiting to be claimed, servlet
 * rules that still have to be matched and per-thread helper objects.
 */
public class InterceptionContext implements ITransaction {
    private static final Logger LOG = Logger.getLogger(InterceptionContext.class);

    private final Thread thread;
    private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
    private final Map<Object, Object> states = new HashMap<Object, Object>();
    private final List<TransactionContext3> unclaimedRequests = new ArrayList<TransactionContext3>();
    private final List<ServletMatchRule> servletMatchRules = new ArrayList<ServletMatchRule>();
    private final List<String> servletRuleNames = new ArrayList<String>();
    private HttpRequestInfo servletRequest;
    private boolean active;
    private boolean requestPending;
    private boolean discoveryDone;
    private RegistrationRequest registrationRequest;
    private ServiceEndpointMetrics serviceEndpointMetrics;
    private StallWatchdog stallWatchdog;
    private CacheKey cacheKey;
    private final InstrumentationStats instrumentationStats = new InstrumentationStats();
    private boolean correlating;
    private String callToken;
    private String callMethod;
    private String ueRequestGuid;
    private String ueClientId;
    private String uePageId;

    public InterceptionContext() {
        this(Thread.currentThread());
    }

    public InterceptionContext(Thread thread) {
        this.thread = thread;
    }

    public Thread getThread() {
        return thread;
    }

    private static TransactionMonitor monitor() {
        return TransactionMonitorService.getTransactionMonitor();
    }

    public ThreadContext getThreadContext() {
        return monitor().getCurrentThreadContext();
    }

    public void clearThreadContext() {
        monitor().getThreadState().setThreadContext(null);
        servletRequest = null;
        servletMatchRules.clear();
        servletRuleNames.clear();
        active = false;
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active && getThreadContext() == null) {
            monitor().getThreadState().setThreadContext(
                    new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext());
        }
    }

    public boolean isEnabled() {
        return active && !servletMatchRules.isEmpty();
    }

    public boolean isResolved() {
        return getTransactionContext() != null;
    }

    public TransactionContext2 getContext() {
        return getTransactionContext();
    }

    public TransactionContext2 getTransactionContext() {
        return monitor().getCurrentTransaction();
    }

    public TransactionContext2 getCurrentTransactionContext() {
        return getTransactionContext();
    }

    public TransactionContext2 getCurrentTransaction() {
        return getTransactionContext();
    }

    public TransactionContext2 getTransaction() {
        return getTransactionContext();
    }

    public boolean hasActiveTransaction() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null && transactionContext.isActive();
    }

    public TransactionContext getCurrentContext() {
        TransactionContext2 transactionContext = getTransactionContext();
        if (transactionContext != null) {
            return transactionContext;
        }
        Object threadContext = monitor().getThreadContext();
        return threadContext instanceof TransactionContext ? (TransactionContext) threadContext : null;
    }

    public ThreadContext getDefinition() {
        return getThreadContext();
    }

    public BusinessTransaction2 getConfig() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null ? transactionContext.getTransaction() : null;
    }

    public EndpointInfo getEntryPoint() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null ? transactionContext.getConfiguration() : null;
    }

    public ExitCallContext getExitCall() {
        TransactionContext current = getCurrentContext();
        return current != null ? current.getCurrentExitCall() : null;
    }

    public boolean isOriginating() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null && transactionContext.getThread() == thread;
    }

    public int getWeight() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null ? transactionContext.getDepth() : 0;
    }

    public String getLabel() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null ? transactionContext.getLabel() : null;
    }

    public String getProperties() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null ? transactionContext.getRequestName() : null;
    }

    public boolean hasRequestInfo() {
        return servletRequest != null;
    }

    public String getRequestId() {
        return servletRequest != null ? servletRequest.getSessionId() : null;
    }

    public String getRequestTag() {
        return servletRequest != null ? servletRequest.getUrl() : null;
    }

    public String getUeRequestGuid() {
        return ueRequestGuid;
    }

    public String getUeClientId() {
        return ueClientId;
    }

    public String getUePageId() {
        return uePageId;
    }

    public void registerServletRule(ServletMatchRule servletMatchRule, String servletName, boolean async,
            HttpRequestInfo httpRequestInfo) {
        setActive(true);
        servletMatchRules.add(servletMatchRule);
        servletRuleNames.add(servletName);
        servletRequest = httpRequestInfo;
        ThreadContext threadContext = getThreadContext();
        threadContext.setAsync(async);
        if (async) {
            threadContext.setMatchRule(servletMatchRule);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Servlet rule " + servletName + " registered for " + thread.getName());
        }
    }

    public List<ServletMatchRule> getServletMatchRules() {
        return servletMatchRules;
    }

    public List<String> getServletRuleNames() {
        return servletRuleNames;
    }

    public TransactionContext3 getMatchContext() {
        return unclaimedRequests.isEmpty() ? null : unclaimedRequests.get(unclaimedRequests.size() - 1);
    }

    public void addUnclaimedRequest(TransactionContext3 request) {
        if (request != null && !unclaimedRequests.contains(request)) {
            unclaimedRequests.add(request);
            requestPending = true;
        }
    }

    public boolean isResetPending() {
        return requestPending && getTransactionContext() == null;
    }

    public void setRequestPending(boolean requestPending) {
        this.requestPending = requestPending;
        if (!requestPending) {
            unclaimedRequests.clear();
        }
    }

    public boolean isDiscoveryDone() {
        return discoveryDone;
    }

    public void restoreParentState(TransactionContext2 parent) {
        monitor().setCurrentTransaction(parent);
        discoveryDone = parent != null;
    }

    public void resetState() {
        unclaimedRequests.clear();
        requestPending = false;
        discoveryDone = false;
        registrationRequest = null;
        serviceEndpointMetrics = null;
        states.clear();
        resetCallState();
    }

    public void setOriginSessionName(String originSessionName) {
        registration().setOriginSessionName(originSessionName);
    }

    public void setOriginSessionNameSuffix(String originSessionNameSuffix) {
        registration().setOriginSessionNameSuffix(originSessionNameSuffix);
    }

    public void setInterceptionSession(boolean interceptionSession) {
        registration().setInterceptionSession(interceptionSession);
    }

    private RegistrationRequest registration() {
        if (registrationRequest == null) {
            registrationRequest = new RegistrationRequest();
        }
        return registrationRequest;
    }

    public RegistrationRequest getRegistrationRequest() {
        return registrationRequest;
    }

    public CorrelationHolder getCorrelationHolder() {
        return monitor().getCorrelationHolder();
    }

    public ServiceEndpointMetrics getServiceEndpointMetrics() {
        return serviceEndpointMetrics;
    }

    public void setServiceEndpointMetrics(ServiceEndpointMetrics serviceEndpointMetrics) {
        this.serviceEndpointMetrics = serviceEndpointMetrics;
    }

    public StallWatchdog getStallWatchdog() {
        return stallWatchdog;
    }

    public void setStallWatchdog(StallWatchdog stallWatchdog) {
        this.stallWatchdog = stallWatchdog;
    }

    public CacheKey getCacheKey() {
        if (cacheKey == null) {
            cacheKey = new CacheKey();
        }
        return cacheKey;
    }

    public InstrumentationStats getInstrumentationStats() {
        return instrumentationStats;
    }

    public boolean isSnapshotSuppressed() {
        TransactionContext2 transactionContext = getTransactionContext();
        return transactionContext != null && !transactionContext.isSnapshotActive();
    }

    public boolean isCaptureSuspended() {
        ThreadContext threadContext = getThreadContext();
        return threadContext != null && threadContext.isSuspended();
    }

    public void setCorrelating(boolean correlating) {
        this.correlating = correlating;
    }

    public void setCallToken(String callToken) {
        this.callToken = callToken;
    }

    public void setCallMethod(String callMethod) {
        this.callMethod = callMethod;
    }

    public void resetCallState() {
        correlating = false;
        callToken = null;
        callMethod = null;
    }

    public Object getInstance(Class<?> type) {
        Object instance = instances.get(type);
        if (instance == null) {
            try {
                instance = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOG.warn("Cannot create per-thread instance of " + type.getName(), e);
                return null;
            }
            instances.put(type, instance);
        }
        return instance;
    }

    public Object get(Class<?> type) {
        return getInstance(type);
    }

    public Object getComponent(Class<?> type) {
        return getInstance(type);
    }

    public Object getContext(Class<?> type) {
        return getInstance(type);
    }

    public Object getContextObject(Class<?> type) {
        return getInstance(type);
    }

    public Object obtain(Class<?> type) {
        return getInstance(type);
    }

    public Object getOrCreateState(Object key) {
        Object state = states.get(key);
        if (state == null && key instanceof Class) {
            state = getInstance((Class<?>) key);
            states.put(key, state);
        }
        return state;
    }

    public Object acquire(Object key) {
        return states.get(key);
    }

    public void release(Object state) {
        states.values().remove(state);
    }

    @Override
    public String toString() {
        return "InterceptionContext[" + thread.getName() + ", servletRules=" + servletRuleNames + ", requestPending="
                + requestPending + "]";
    }

    public static class InstrumentationStats {
        public void recordSnapshotIndex(int snapshotIndex) {
        }
    }
}
