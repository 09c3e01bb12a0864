/*
 * Marks where a business transaction begins and ends on an instrumented entry method, and feeds
 * transaction discovery, service endpoint metrics and snapshot capture along the way.
 * beginTransaction decides whether the call may start a transaction, matches its request info
 * against the entry point's lookup, binds thread and transaction contexts, and returns a Byte of
 * flags. The low bits say what the call owns (1 for the thread context, 2 for the transaction);
 * FLAG_MATCHED marks a resolved service endpoint and FLAG_FORCE_SEND asks for a per-thread state
 * reset. endTransaction reads a Byte context with the same bit layout to finish and publish only
 * what the call took, then releases contexts and halts any stall watchdog. Subclasses supply the
 * entry point type and request info and may override the start hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.KernelCore;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.CacheKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotController;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotSnapshotManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.HotspotTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ArgumentCleaner;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AsyncTimingReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.MatchPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TrackedContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AgentConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.HttpRequestInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ResolvedEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointPolicy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.AsyncTransactionConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** BCI interceptor that demarcates business transactions. */
public abstract class BaseTransactionInterceptor extends AbstractBciInterceptor implements ExitCallMarker
{

    /**
     * Assigned in the static block at the end of the class; trace and debug checks guard most of
     * the message building that uses it.
     */
    private static final Logger staticLogger;
    /**
     * Wraps staticLogger for TransactionRegistrar.registerDiscovered, which takes a LoggerAdapter
     * rather than the raw logger.
     */
    private static final LoggerAdapter logWrapper;

    /**
     * Set lazily by initTransactionMonitor the first time it is found null. onMethodBegin,
     * beginTransaction and onMethodEnd check it before use, while the other methods read the
     * monitor from TransactionMonitorService directly.
     */
    protected TransactionMonitor transactionMonitor;

    public BaseTransactionInterceptor()
    {
    }

    protected void initTransactionMonitor()
    {
        this.transactionMonitor = TransactionMonitorService.getTransactionMonitor();
    }

    /**
     * Returning true asks for the call's parameters at method begin; beginTransaction needs them
     * to build request info, run discovery and resolve endpoints.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Returning true keeps the end callback active, so the ownership recorded in the begin flags
     * can be released at method end.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    /**
     * Chooses the lookup used in matchesTransaction: false uses BTLookup.match, and an override
     * returning true uses matchDeferred instead.
     */
    public boolean isDeferredEntry() {
        return false;
    }

    /**
     * Wraps the begin result in a CorrelationHolder only when none existed before the super call
     * and one exists after it. The holder carries the original context, and onMethodEnd closes the
     * correlation scope when it gets a holder back. A holder that was already present is left
     * alone, so the call returns the plain context.
     */
    @Override
    public Object onMethodBegin(Object object, String className, String methodName, Object[] params, int classLoaderId)
    {
        if (this.transactionMonitor == null) {
            initTransactionMonitor();
        }

        // Taken before the super call so that a holder created during it can be told apart from
        // one inherited from an outer call.
        CorrelationHolder preHolder = transactionMonitor.getCorrelationHolder();

        Object context = super.onMethodBegin(object, className, methodName, params, classLoaderId);

        CorrelationHolder postHolder = transactionMonitor.getCorrelationHolder();

        if (postHolder != null && preHolder == null) {
            postHolder.setContext(context);
            return postHolder;
        }

        return context;
    }

    /**
     * Returns null or a Byte of flags. For example, a call that starts a transaction, owns its
     * thread context, matches an endpoint and hits discovery returns 1|2|4|8 = 15, while a nested
     * call with only an endpoint match returns 4.
     */
    @Override
    public Object beginTransaction(Object object, String className, String methodName, Object[] params, int classLoaderId) {

        final boolean traceLogging = staticLogger.isTraceEnabled();
        final boolean debugLogging = staticLogger.isDebugEnabled();

        if (transactionMonitor == null) {
            initTransactionMonitor();
        }

        final InterceptionContext interceptionContext = transactionMonitor.getInterceptionContext();
        TransactionContext2 transactionCtx = interceptionContext.getTransactionContext();
        // Stays null unless a flag is set, so a call that owns nothing and matched nothing returns
        // null.
        Byte toCache = null;
        Long serviceEndpointMetrics = null;
        // These flags record whether discovery and endpoint resolution already ran. The finally
        // block runs them only on paths that skipped them, such as the transaction start path or
        // an exception.
        boolean discoveryRun = false;
        boolean serviceEndPointRun = false;
        boolean isDiscoveryTransaction = false;
        // bit 1: this call owns the thread context, bit 2: this call owns the transaction
        byte info = 0;

        // Drops a leftover exit call from the current transaction context before anything else
        // reads it.
        if (transactionMonitor.isExitContextResetRequired()) {
            clearTransactionContext(transactionCtx);
        }

        try {
            ThreadContext threadContext;
            // A transaction is already active on this thread, so this call is nested. It never
            // sets an ownership bit and only contributes discovery, endpoint and snapshot request
            // data.
            if (transactionCtx != null) {
                if (traceLogging) {
                    staticLogger.trace(encodedStrings[25] + MethodExecutionEnvironment.toString(object, className, methodName, params) + encodedStrings[4] + transactionCtx + "");
                }

                // For a snapshot candidate, the nested call's request info is still passed to
                // onTransactionStarted, and an incomplete one is added to the unclaimed requests.
                if (transactionCtx.isSnapshotCandidate()) {

                    TransactionContext3 deferredReqInfo = resolveRequestInfo(interceptionContext, object, className,
                            methodName, params, false, classLoaderId);
                    if (deferredReqInfo != null) {

                        onTransactionStarted(interceptionContext, className, deferredReqInfo);

                        if (!deferredReqInfo.isComplete()) {
                            interceptionContext.addUnclaimedRequest(deferredReqInfo);
                        }
                    }
                }
                // Discovery runs before endpoint resolution, so the return value can combine both
                // results.
                isDiscoveryTransaction = discoverTransactionConfig(object, className, methodName, params, classLoaderId);
                discoveryRun = true;
                serviceEndpointMetrics = resolveServiceEndpoint(interceptionContext, transactionCtx, object, className, methodName, params, classLoaderId, (TransactionMonitor) transactionMonitor);
                serviceEndPointRun = true;

                // The flags returned here carry no ownership bits, so endTransaction only applies
                // the endpoint error and reset flags and then stops. Returning from inside try
                // still runs the finally block, which starts the stall watchdog but skips
                // discovery and endpoint work because both already ran.
                if (serviceEndpointMetrics != null) {
                    byte matched = FLAG_MATCHED;
                    if (isDiscoveryTransaction) {
                        matched |= FLAG_FORCE_SEND;
                    }
                    return matched;
                } else if (isDiscoveryTransaction || interceptionContext.isResetPending()) {
                    return FLAG_FORCE_SEND;
                }

                return null;

            } else {
                threadContext = interceptionContext.getThreadContext();
                // A thread context that has an affinity set fails hasNoAffinity, so it is cleared
                // from the interception context and purged, and the start decision below sees null
                // instead.
                if (threadContext != null && !hasNoAffinity(threadContext, classLoaderId)) {
                    interceptionContext.clearThreadContext();
                    ((RequestThreadContext) threadContext).purge(CurrentRequestContext.PurgeReason.invalidAffinity);
                    threadContext = null;
                }

                // Only when the start checks pass does control fall through to build request info
                // and try to match a transaction. Otherwise the same discovery and endpoint flags
                // as in the nested case are returned.
                if (this.shouldStartTransaction(threadContext, object, className, methodName,
                        params, classLoaderId)) {
                    if (traceLogging) {
                        staticLogger.trace(encodedStrings[28] + MethodExecutionEnvironment.toString(object, className, methodName, params) + encodedStrings[4] + transactionCtx + "");
                    }
                } else {
                    isDiscoveryTransaction = discoverTransactionConfig(object, className, methodName, params, classLoaderId);
                    discoveryRun = true;
                    serviceEndpointMetrics = resolveServiceEndpoint(interceptionContext, transactionCtx, object, className, methodName, params, classLoaderId, (TransactionMonitor) transactionMonitor);
                    serviceEndPointRun = true;

                    if (serviceEndpointMetrics != null) {
                        byte matched = FLAG_MATCHED;
                        if (isDiscoveryTransaction) {
                            matched |= FLAG_FORCE_SEND;
                        }
                        return matched;
                    } else if (isDiscoveryTransaction || interceptionContext.isResetPending()) {
                        return FLAG_FORCE_SEND;
                    }
                    return null;
                }
            }
            // Request info is built with isEndPoint false; a null result makes matchesTransaction
            // return false.
            TransactionContext3 requestInfo = resolveRequestInfo(interceptionContext, object, className, methodName,
                    params, false, classLoaderId);
            // A subclass returning true here gives this call the thread ownership bit before any
            // matching happens.
            if (isExitSuppressed(interceptionContext, requestInfo)) {
                info |= 1;
            }
            transactionMonitor.prepareTransactionStart();
            // Captured before matching so that the no-match branch can tell whether matching
            // itself opened a transaction.
            boolean preExisting = interceptionContext.hasActiveTransaction();

            // A successful match is expected to install a transaction context on the interception
            // context, which is read again below.
            boolean interceptionNeeded = matchesTransaction(requestInfo, classLoaderId, isDeferredEntry());

            if (interceptionNeeded) {
                transactionCtx = interceptionContext.getTransactionContext();

                // The match succeeded but no context appeared, so the method warns and returns
                // null and nothing is owned; the finally block still runs discovery and endpoint
                // resolution.
                if (transactionCtx == null) {
                    staticLogger.warn(encodedStrings[22]);
                    return null;
                }


                // User experience identifiers are copied from the interception context only when
                // the kernel has that feature enabled.
                if (AgentKernel.getInstance().isUserExperienceEnabled()) {
                    transactionCtx.setUeRequestGuid(interceptionContext.getUeRequestGuid());
                    transactionCtx.setUeClientId(interceptionContext.getUeClientId());
                    transactionCtx.setUePageId(interceptionContext.getUePageId());
                }
                // The request info used for matching is kept on the transaction context for later
                // snapshot and candidate work.
                transactionCtx.setRequestInfo(requestInfo);

                CorrelationHolder correlationHolder = interceptionContext.getCorrelationHolder();
                // The business transaction id becomes the correlation id unless it is 0, in which
                // case the holder's id is left untouched.
                if (correlationHolder != null) {
                    long transactionId = transactionCtx.getBusinessTransaction().getId();
                    if (transactionId != 0) {
                        correlationHolder.setCorrelationId(Long.toString(transactionId));
                    }
                }
                if (debugLogging) {
                    staticLogger.debug(encodedStrings[27] + transactionCtx.getBusinessTransactionDescription() + "");
                }
                // Registers this interceptor with the transaction's tracker, whose finish call in
                // finishTransaction returns the snapshot index.
                transactionCtx.getInterceptorTracker().addInterceptor(this);


                ThreadContext threadCtx = transactionMonitor.getThreadContext();
                // A thread context that exists now but was null at the start decision was created
                // during this call, so this call owns it.
                if (threadContext == null && threadCtx != null) {
                    info |= 1;
                }
                // Marks the transaction as started before snapshot evaluation runs.
                transactionCtx.markStarted();


                // Snapshot work runs only when allowsProcessing agrees for the class loader.
                // Otherwise threadContext keeps its earlier value, which may be null, and that is
                // the context bound below.
                if (allowsProcessing(classLoaderId)) {
                    threadContext = threadCtx;

                    // Remembered so that snapshot listeners are also notified when the context was
                    // a candidate before evaluation but is not one afterwards.
                    boolean preExistingCandidate = transactionCtx.isSnapshotCandidate();
                    transactionMonitor.evaluateSnapshotCandidate(transactionCtx, getCallStackSettings());
                    // Hotspot registration depends only on the global hotspot switch, not on
                    // whether this transaction became a candidate.
                    if (HotspotSnapshotController.hotspotEnabled) {
                        HotspotSnapshotManager.registerTransaction(transactionCtx);
                    }
                    // Only a candidate that has a Candidate object gets its request info through
                    // onTransactionStarted; listeners are notified after the thread context is
                    // read again.
                    if (transactionCtx.isSnapshotCandidate() && transactionCtx.getCandidate() != null) {
                        onTransactionStarted(interceptionContext, className, requestInfo);

                        // Grab the new thread context.
                        threadContext = transactionMonitor.getThreadContext();

                        if (AgentDebugEventSender.hasSnapshotListeners) {
                            transactionMonitor.getDebugEventNotifier().notifySnapshotListeners();
                        }
                    } else {
                        if (preExistingCandidate) {
                            if (AgentDebugEventSender.hasSnapshotListeners) {
                                transactionMonitor.getDebugEventNotifier().notifySnapshotListeners();
                            }
                        }
                    }
                }
                if (debugLogging) {
                    logStateDebug(interceptionContext, className, methodName, false);
                }

                // Binds the chosen thread context to the transaction and sets the transaction bit,
                // so that endTransaction will finish and publish this transaction.
                AgentConfig.bindThreadContext(transactionCtx, threadContext);
                info |= 2;
            } else {
                // When nothing matched, this call may still own a thread context that appeared
                // during the attempt.
                ThreadContext threadCtx = interceptionContext.getThreadContext();
                if (threadContext == null && threadCtx != null) {
                    info |= 1;
                    // An unowned thread context is claimed by this interceptor and given the
                    // current time as its start.
                    if (threadCtx.isUnowned()) {
                        threadCtx.setStartTime(TimeUtil.now());
                        threadCtx.setOwner(this);
                    }

                }
                // If matching opened a transaction that was not active before, this call still
                // takes responsibility for ending it.
                if (interceptionContext.hasActiveTransaction() && !preExisting) {
                    info |= 2;
                }


            }
        } catch (Throwable e) {
            // ErrorClassifier decides whether the failure is logged at error level or only at
            // debug level. Cleanup follows, and the bits already set in info are still returned
            // after the finally block.
            if (ErrorClassifier.shouldLogAsError(e)) {
                staticLogger.error(encodedStrings[21] + MethodExecutionEnvironment.toString(object, className, methodName, params) + encodedStrings[26] + transactionCtx + encodedStrings[24] + transactionMonitor.getAgentState(), e);
            } else {
                if (staticLogger.isDebugEnabled()) {
                    staticLogger.debug(encodedStrings[21] + MethodExecutionEnvironment.toString(object, className, methodName, params) + encodedStrings[26] + transactionCtx + encodedStrings[24] + transactionMonitor.getAgentState(), e);
                }
            }
            try {
                if (transactionCtx != null) {
                    // Done is set under the context's lock, the same lock finishTransaction holds
                    // while marking candidates done.
                    synchronized (transactionCtx) {
                        transactionCtx.setDone(true);
                    }
                    // A candidate of a failed start is marked failed, so it is not completed
                    // later.
                    if (transactionCtx.isSnapshotCandidate()) {
                        Candidate candidate = transactionCtx.getCandidate();
                        if (candidate != null) {
                            candidate.markFailed();
                        }
                    }

                }
                // The agent state is reset after the context is marked done, and also when the
                // method had no transaction context.
                transactionMonitor.resetAgentState();
            } catch (Exception unlikely) {
                // A failure during cleanup is logged together with the original exception, not the
                // cleanup exception.
                staticLogger.error(encodedStrings[29], e);
            }
        } finally {
            // Runs on every path, including early returns. It starts the stall watchdog when
            // configured and completes any discovery or endpoint work the main path skipped; its
            // own failures are only logged.
            try {
                startStallWatchdog(className, interceptionContext);

                if (!discoveryRun) {
                    isDiscoveryTransaction = discoverTransactionConfig(object, className, methodName, params, classLoaderId);
                }
                if (!serviceEndPointRun) {
                    serviceEndpointMetrics = resolveServiceEndpoint(interceptionContext, transactionCtx, object, className, methodName, params, classLoaderId, (TransactionMonitor) transactionMonitor);
                }
            } catch (Throwable e) {
                staticLogger.error(encodedStrings[23], e);
            }
        }

        // info is at most 3, so this test is true exactly when an ownership bit was set.
        if (info > 0) {
            toCache = info;
        }

        // Endpoint and reset flags are OR-ed onto whatever info produced, starting from 0 when
        // info was 0. For example, info 2 with a matched endpoint gives 6.
        if (null != serviceEndpointMetrics) {
            toCache = (byte) ((toCache == null ? 0 : toCache) | FLAG_MATCHED);
        }

        // isResetPending is read again here, so a reset requested during this call also sets
        // FLAG_FORCE_SEND.
        if (isDiscoveryTransaction || interceptionContext.isResetPending()) {
            toCache = (byte) ((toCache == null ? 0 : toCache) | FLAG_FORCE_SEND);
        }

        return toCache;
    }

    /**
     * Runs business transaction discovery for this entry point type when a transient
     * discovery config with a match point for it is active.
     *
     * @return true if the call was registered as a discovered transaction
     */
    private boolean discoverTransactionConfig(Object object, String className, String methodName, Object[] params, int classLoaderId) {
        // Reads the monitor from TransactionMonitorService rather than from the instance field.
        InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();

        BtDiscoveryConfigSource btDiscoveryConfigSource = KernelCore.getInstance().getDiscoveryConfigSource();
        // Returns false at once when the interception context reports discovery done, before the
        // discovery config is read.
        if (interceptionContext.isDiscoveryDone()) {
            return false;
        }

        TransientBTDiscoveryConfig btDiscoveryConfig = btDiscoveryConfigSource.getDiscoveryConfig();
        if (null == btDiscoveryConfig) {
            return false;
        } else {
            TransactionMatchPointConfig transactionMatchPointConfig = null;
            // The config map is keyed by entry point type, so only a match point set up for this
            // interceptor's type starts discovery; a missing map or entry returns false.
            Map configMap = btDiscoveryConfig.getConfigMap();
            if (null != configMap) {
                transactionMatchPointConfig = (TransactionMatchPointConfig) configMap.get(getEntryPointType());
            }
            if (null != transactionMatchPointConfig) {
                TransactionContext3 requestInfo = resolveRequestInfo(interceptionContext,
                        object, className, methodName,
                        params, false, classLoaderId);

                if (null != requestInfo) {
                    // HTTP request info is marked ready before discovery, and the HTTP flag is
                    // passed on to registration.
                    boolean isHttpRequestInfo = requestInfo instanceof HttpRequestInfo;

                    if (isHttpRequestInfo) {
                        ((HttpRequestInfo) requestInfo).setReady(true);
                    }

                    MatchPointFilter filter = new MatchPointFilter(transactionMatchPointConfig);
                    // discover returns a reference or null. Only a non-null reference is
                    // registered and counts as a discovery transaction, which later sets
                    // FLAG_FORCE_SEND in beginTransaction.
                    String ref = getTransactionService().discover(requestInfo,
                            classLoaderId, filter);
                    if (staticLogger.isDebugEnabled()) {
                        staticLogger.debug(encodedStrings[16] + ref);
                    }

                    if (null != ref) {
                        TransactionRegistrar.registerDiscovered(ref, BaseTransactionInterceptor.logWrapper, getEntryPointType(), isHttpRequestInfo, requestInfo);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            // entry point type not found, not a discovery transaction
            return false;
        }
    }

    /**
     * Returns the service endpoint id for this call or null; a non-null value makes
     * beginTransaction set FLAG_MATCHED. Null comes back when the policy suppresses endpoints, the
     * configurator has no enabled registry, request info can't be built, no endpoint resolves, the
     * resolved endpoint is exclusive, or the policy gives no id.
     */
    private Long resolveServiceEndpoint(InterceptionContext interceptionContext, TransactionContext2 transactionCtx, Object object, String className, String methodName, Object[] params, int classLoaderId, TransactionMonitor transactionMonitor) {
        EntryPointConfigurator entryPointConfigurator = TransactionMonitorService.getEntryPointDemarcator(getEntryPointType());

        ServiceEndpointPolicy serviceEndpointPolicy = transactionMonitor.getServiceEndpointPolicy();
        // The policy check comes first, so a suppressed context never builds request info or
        // resolves an endpoint.
        if (serviceEndpointPolicy.isSuppressed(interceptionContext)) {
            return null;
        }
        ServiceEndpointRegistry serviceEndpointRegistry = entryPointConfigurator.getServiceEndpointRegistry();
        if (null != serviceEndpointRegistry) {
            if (serviceEndpointRegistry.isEnabled()) {
                // Builds request info again with isEndPoint true, separately from the instance
                // used for transaction matching.
                TransactionContext3 transactionContext = resolveRequestInfo(interceptionContext, object, className, methodName, params, true, classLoaderId);
                if (null != transactionContext) {
                    ResolvedEntryPoint resolvedEntryPoint = getTransactionService().resolveServiceEndpoint(transactionContext,
                            classLoaderId, entryPointConfigurator);
                    if (null != resolvedEntryPoint) {
                        // An exclusive endpoint yields null, so no metrics are created and no
                        // FLAG_MATCHED is set.
                        if (resolvedEntryPoint.isExclusive()) {
                            return null;
                        }
                        if (staticLogger.isDebugEnabled()) {
                            staticLogger.debug(encodedStrings[19] + resolvedEntryPoint + encodedStrings[18] + serviceEndpointRegistry);
                        }

                        // The Long from resolveEndpointId, held in elapsedTime, serves as the
                        // endpoint id for the metrics object, the transaction context and its
                        // candidate.
                        Long elapsedTime = serviceEndpointPolicy.resolveEndpointId(resolvedEntryPoint);
                        if (null != elapsedTime) {
                            AggregatorProvider aggregatorProvider = transactionMonitor.getMetricService().getAggregator();

                            ServiceEndpointMetrics metrics =
                                    new ServiceEndpointMetrics(elapsedTime.longValue(), aggregatorProvider);

                            // Stored on the interception context so that setErrorReported can
                            // record on the endpoint whether the call threw.
                            interceptionContext.setServiceEndpointMetrics(metrics);

                            // transactionCtx may be null for a call that has not started a
                            // transaction; then only the interception context gets the metrics.
                            if (null != transactionCtx) {
                                transactionCtx.setServiceEndpointId(elapsedTime.longValue());
                                Candidate candidate = transactionCtx.getCandidate();
                                if (null != candidate) {
                                    if (staticLogger.isDebugEnabled()) {
                                        staticLogger.debug(String.format(encodedStrings[17], elapsedTime, candidate.getId()));
                                    }
                                    candidate.setServiceEndpointId(elapsedTime.longValue());
                                }
                            }
                            return elapsedTime;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hook for subclasses. Returning false skips snapshot candidate evaluation and hotspot
     * registration for a started transaction, and keeps threadContext from being replaced by the
     * current one.
     */
    protected boolean allowsProcessing(int classLoaderId) {
        return true;
    }

    /**
     * Changes nothing when the monitor has no agent state. Otherwise it records the interest flag
     * on the request and marks lookup done on the thread context, if there is one.
     */
    protected void applyRequestFlags(boolean interestingRequest, HttpRequestInfo httpRequestInfo, ThreadContext threadCtx) {
        if (null != TransactionMonitorService.getTransactionMonitor().getAgentState()) {
            httpRequestInfo.setInteresting(interestingRequest);
            if (null != threadCtx) {
                threadCtx.setLookupDone(true);
            }
        }
    }

    /**
     * Hook for subclasses; returning true makes beginTransaction set the thread ownership bit
     * before matching.
     */
    protected boolean isExitSuppressed(InterceptionContext interceptionContext, TransactionContext3 transactionContext) {
        return false;
    }

    /**
     * Unwraps a ProxyWrapper before handing the context to the superclass, but tests the original
     * context for CorrelationHolder, so the scope opened in onMethodBegin is closed after the
     * superclass finishes.
     */
    @Override
    public void onMethodEnd(Object context, Object object,
                            String className,
                            String methodName, Object[] params,
                            Throwable exeception,
                            Object returnValue,
                            int classLoaderId)
    {
        // first unwrap the proxy
        Object actualContext = context;
        if (context instanceof ProxyWrapper) {
            actualContext =  ((ProxyWrapper) context).unwrap();
        }

        super.onMethodEnd(actualContext, object, className, methodName, params, exeception, returnValue, classLoaderId);

        if (context instanceof CorrelationHolder) {
            if (this.transactionMonitor == null) {
                initTransactionMonitor();
            }
            transactionMonitor.getCorrelationScope().close();
        }
    }

    /**
     * Only Byte contexts are handled; any other non-null value returns at once. For example, a
     * context of 4 records the endpoint error state and returns, 8 resets thread state and
     * returns, and 3 or 11 go on to release what this call owns.
     */
    @Override
    public void endTransaction(Object context, Object object, String className, String methodName,
                               Object[] params, Throwable exception, Object returnValue, int classLoaderId)
    {
        if (context != null) {
            if (context instanceof Byte) {
                byte state = (Byte) context;
                // The value passed on is whether the call threw; setErrorReported stores it as the
                // endpoint's error flag.
                boolean stopReported = (state & FLAG_MATCHED) == FLAG_MATCHED;
                if (stopReported) {
                    setErrorReported(exception != null);
                }
                // The reset runs before the ownership test, so nested calls, which carry no
                // ownership bits, still reset.
                if ((state & FLAG_FORCE_SEND) == FLAG_FORCE_SEND) {
                    resetThreadState(TransactionMonitorService.getTransactionMonitor().getInterceptionContext());
                }
                // Without ownership bits there is nothing to finish, and cleanupThreadState is not
                // reached either.
                if ((state & FLAG_ENTRY_CONTEXT) == 0) {
                    return;
                }
            } else {
                return;
            }

            // Contexts are read fresh from the monitor, not from the Byte, so ownership applies to
            // whatever is current at method end.
            InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
            TransactionContext2 transactionContext = interceptionContext.getTransactionContext();
            ThreadContext threadContext = interceptionContext.getThreadContext();
            boolean responsibleThread = false;
            boolean responsibleTransaction = false;
            byte info = (Byte) context;
            // Ownership counts only when the matching context still exists; a bit for a context
            // that is gone sets nothing.
            if (threadContext != null && (info & 1) > 0) {
                responsibleThread = true;
            }
            if (transactionContext != null && (info & 2) > 0) {
                responsibleTransaction = true;
            }

            try {
                // An open transaction is finished only by the call that owns it. A non-owning call
                // returns here, and only the finally block runs.
                if (transactionContext != null && !transactionContext.isClosed()) {
                    if (staticLogger.isTraceEnabled()) {
                        staticLogger.trace(encodedStrings[5] + MethodExecutionEnvironment.toString(object, className, methodName, params) + encodedStrings[4] + transactionContext + encodedStrings[1] + responsibleTransaction + encodedStrings[0] + encodedStrings[8] + responsibleThread + "");
                    }
                    if (!responsibleTransaction) {
                        return;
                    }
                    finishTransaction(interceptionContext, transactionContext, threadContext, exception);
                    // The context is marked inactive only after finishTransaction has completed.
                    transactionContext.setActive(false);
                    return;
                }

                // When no transaction is open, an exception thrown by the method is still recorded
                // as an error.
                if (exception != null) {
                    TransactionMonitorService.getTransactionMonitor()
                            .getErrorCollector().record(ErrorFactory.create(exception, null));
                }
            } catch (Throwable e) {
                // Failures are logged by ErrorClassifier level and not rethrown; the finally block
                // still releases contexts.
                if (ErrorClassifier.shouldLogAsError(e)) {
                    staticLogger.error(encodedStrings[7] + MethodExecutionEnvironment.toString(object, className, methodName, params), e);
                } else {
                    if (staticLogger.isDebugEnabled()) {
                        staticLogger.debug(encodedStrings[7] + MethodExecutionEnvironment.toString(object, className, methodName, params), e);
                    }
                }
                return;
            } finally {
                // Async children are reported against the transaction while it is still current,
                // before onTransactionEnd and before the parent state is restored.
                if (responsibleTransaction || responsibleThread) {
                    unlinkAsyncChildren(transactionContext, threadContext, responsibleTransaction, responsibleThread);

                    if (responsibleTransaction) {
                        TransactionMonitorService.getTransactionMonitor().onTransactionEnd(responsibleThread);
                    }
                    // The transaction is published before the parent state it saved is put back on
                    // the interception context.
                    if (interceptionContext != null && transactionContext != null && responsibleTransaction) {
                        TransactionMonitorService.getDemarcatorSink().publish(transactionContext);
                        // After the parent state is restored the thread context may differ, so it
                        // is read again. A complete HTTP request on it is moved to the unclaimed
                        // list and detached.
                        interceptionContext.restoreParentState(transactionContext.getParentState());

                        ThreadContext tc_temp = interceptionContext.getThreadContext();
                        if (null != tc_temp) {
                            HttpRequestInfo request_temp = tc_temp.getHttpRequest();
                            if (null != request_temp && request_temp.isComplete()) {
                                if (staticLogger.isDebugEnabled()) {
                                    staticLogger.debug(encodedStrings[6] + request_temp + encodedStrings[3] + transactionContext + "");
                                }
                                interceptionContext.addUnclaimedRequest((TransactionContext3) request_temp);
                                tc_temp.setHttpRequest((HttpRequestInfo) null);
                            }
                            // A thread context left orphaned after the restore is cleared from the
                            // interception context.
                            if (tc_temp.isOrphaned()) {
                                if (staticLogger.isDebugEnabled()) {
                                    staticLogger.debug(encodedStrings[2] + tc_temp + encodedStrings[3] + transactionContext + "");
                                }
                                interceptionContext.clearThreadContext();
                            }
                        }
                    }

                    // An owned thread context hands its HTTP request to the unclaimed list and
                    // clears the pending-request flag.
                    if (threadContext != null && threadContext.getHttpRequest() != null && responsibleThread) {
                        interceptionContext.addUnclaimedRequest((TransactionContext3) threadContext.getHttpRequest());
                        interceptionContext.setRequestPending(false);
                    }

                    // For a transaction that is not a snapshot candidate, or an owned thread
                    // context with no transaction, the snapshot parameters go to ArgumentCleaner;
                    // candidates keep theirs.
                    if (transactionContext == null || !transactionContext.isSnapshotCandidate()) {
                        TrackedContext endpointCtx = transactionContext;
                        if (endpointCtx == null && responsibleThread) {
                            endpointCtx = threadContext;
                        }
                        if (endpointCtx != null) {

                            Object[] paramsUsedInSnapshot = endpointCtx.getSnapshotParams();
                            if (null != paramsUsedInSnapshot) {
                                ArgumentCleaner.clean(paramsUsedInSnapshot);
                            }

                        }
                    }

                    // Clearing comes last because the steps above still read this thread context.
                    if (responsibleThread) {
                        interceptionContext.clearThreadContext();
                    }
                }

                // Halts the stall watchdog; reached only for Byte contexts with an ownership bit,
                // including after a failure or an early return.
                cleanupThreadState(interceptionContext);
            }
        }
    }

    /**
     * The argument becomes the endpoint metrics' error flag. Nothing happens when no endpoint
     * metrics were recorded, and failures are only logged.
     */
    private void setErrorReported(boolean stopReported) {
        try {
            ServiceEndpointMetrics serviceEndpoint = TransactionMonitorService.getTransactionMonitor().getInterceptionContext().getServiceEndpointMetrics();
            if (serviceEndpoint != null) {
                serviceEndpoint.setError(stopReported);
            }
        } catch (Throwable e) {
            staticLogger.error(encodedStrings[14], e);
        }
    }

    private void resetThreadState(InterceptionContext interceptionContext) {
        // Called when the begin flags carried FLAG_FORCE_SEND.
        interceptionContext.resetState();
    }

    /**
     * Completes an owned transaction in order: it marks it done, records any error, finishes the
     * tracker, captures a hotspot snapshot when needed and gives a late snapshot chance. It then
     * collects snapshot data, releases the candidate, records async snapshots and starts async
     * timing.
     */
    private void finishTransaction(InterceptionContext interceptionContext, TransactionContext2 transactionContext, ThreadContext threadContext, Throwable error) {
        TransactionMonitor tm = TransactionMonitorService.getTransactionMonitor();

        AsyncTimingReporter asyncTimingReporter = tm.getAsyncTimingReporter();

        CacheKey key = interceptionContext.getCacheKey();
        BusinessTransaction2 businessTxn = transactionContext.getBusinessTransaction();
        // Stays -1 when no business transaction is attached, and that value goes to
        // considerSnapshot.
        long bt = -1;
        if (businessTxn != null) {
            bt = businessTxn.getId();
        }

        // Candidate completion and the done flag change together under the context lock, matching
        // the lock taken on the failure path of beginTransaction.
        synchronized (transactionContext) {
            if (transactionContext.isSnapshotCandidate()) {
                Candidate candidate = transactionContext.getCandidate();
                if (candidate != null) {
                    candidate.markDone();
                }
                // The EUM recorder gets the candidate guid, or null when there is no Candidate
                // object.
                if (transactionContext.getEumRecorder() != null) {
                    transactionContext.getEumRecorder().attachSnapshot(candidate != null ? candidate.getGuid() : null, true);
                }
            }
            transactionContext.setDone(true);
        }
        if (error != null) {
            ErrorInfo ei = ErrorFactory.create(error, null);
            tm.getErrorCollector().record(ei);
        }

        // The tracker finish must run before captureSnapshotIfNeeded and before the index is
        // recorded in the instrumentation stats below.
        int snapshotIndex = transactionContext.getInterceptorTracker().finish(transactionContext, threadContext);
        captureSnapshotIfNeeded(transactionContext);
        // considerSnapshot can still turn the context into a candidate. The candidate is then
        // filled from the context, and on error the EUM recorder is marked.
        if (!transactionContext.isSnapshotCandidate() && transactionContext.getHttpRequest() != null) {
            tm.considerSnapshot(transactionContext, bt);
            if (transactionContext.isSnapshotCandidate()) {
                transactionContext.getCandidate().completeFrom(transactionContext);
                if (error != null) {
                    EumRecorder eumRecorder = transactionContext.getEumRecorder();
                    if (eumRecorder != null) {
                        eumRecorder.markError();
                    }
                }
            }
        }

        // The snapshot index is added to the instrumentation stats only while the EUM
        // configuration is active.
        if (EumConfigManager.getInstance().isActive()) {
            interceptionContext.getInstrumentationStats().recordSnapshotIndex(snapshotIndex);
        }

        // Snapshot data is built only when the cache key enables snapshots and the monitor agrees
        // for this transaction.
        if (key.isSnapshotEnabled()) {
            if (tm.shouldCollectSnapshotData(transactionContext)) {
                transactionContext.setSnapshotData(SnapshotCollector.buildSnapshotList(transactionContext, threadContext, businessTxn));
            }
        }

        // Candidates, including one created by considerSnapshot above, are released after snapshot
        // data has been collected.
        if (transactionContext.isSnapshotCandidate()) {
            TransactionMonitor.releaseCandidate(transactionContext);
            TransactionMonitorService.getTransactionMonitor().onCandidateFinished(transactionContext);
        }

        // Async snapshot recording for JMS entry types or async entries reads the last component,
        // so the component list must not be empty; get(size - 1) on an empty list throws.
        if (transactionContext.needsAsyncSnapshot() && (getEntryPointType() == TransactionEntryPointType.JMS
                || getEntryPointType() == TransactionEntryPointType.DOTNET_JMS || transactionContext.isAsyncEntry())) {
            List componentList = transactionContext.getComponents();
            ComponentEntry last = (ComponentEntry) componentList.get(componentList.size() - 1);
            String destName = last.getDestination();
            TransactionExitPointType exitPointType = last.getExitPointType();
            String correlationResults = last.getCorrelationInfo();
            TransactionMonitorService.getTransactionMonitor().getAsyncSnapshotRecorder().record(destName, componentList, exitPointType, correlationResults);
        }

        AsyncCorrelationContext asyncContext = transactionContext.getAsyncContext();
        if (asyncContext != null) {
            // The async timer is started only for an async context, and its config is logged when
            // the timer start returns 0 or more.
            if (asyncContext.isAsync() && asyncTimingReporter.startAsyncTimer(asyncContext) >= 0L) {
                AsyncTransactionConfig atc = asyncContext.getAsyncConfig();
                if (atc != null) {
                    staticLogger.debug(String.format(encodedStrings[46], transactionContext.getBusinessTransaction().getName(), atc));
                }
            }
            // Every non-null async context is registered with the reporter, async or not.
            asyncTimingReporter.register(asyncContext);
        }

        if (staticLogger.isDebugEnabled()) {
            staticLogger.debug(encodedStrings[44] + transactionContext.getBusinessTransactionDescription() + encodedStrings[45] + snapshotIndex + "");
        }

    }

    /**
     * Runs only for the transaction's owner when both contexts are present. Each async child's
     * exit call data is reported against the transaction, and then the children are released from
     * the thread context.
     */
    private void unlinkAsyncChildren(TransactionContext2 transactionContext, ThreadContext threadContext, boolean responsibleTransaction, boolean responsibleThread) {
        if (threadContext != null && responsibleTransaction && transactionContext != null) {
            List asyncs = threadContext.getAsyncChildren();
            if (asyncs != null) {
                for (Iterator it = asyncs.iterator(); it.hasNext(); ) {
                    ExitCallContext asyncLeaf = (ExitCallContext) it.next();
                    ExitCallData data = asyncLeaf.getExitCallData();
                    if (data != null) {
                        AbstractExitPointInterceptor.reportExitCallData(transactionContext, data);
                    }
                }
            }
            AbstractExitPointInterceptor.releaseAsyncChildren(threadContext);
        }
    }

    /**
     * Takes a hotspot snapshot when hotspots are enabled and one was requested, or when the
     * transaction is not a candidate and lightweight mode, verbose logging, a non-NORMAL user
     * experience or errors call for one. Because && binds tighter than ||, these are the two
     * alternatives. Any other transaction only records the manager's current index.
     */
    public static void captureSnapshotIfNeeded(TransactionContext2 transactionContext) {
        boolean takeHotSpotSnapshot = transactionContext.isHotspotSnapshotRequested();
        if (HotspotSnapshotController.hotspotEnabled && takeHotSpotSnapshot
                || !transactionContext.isSnapshotCandidate()
                        && (HotspotSnapshotController.lightweightMode || transactionContext.isVerbose()
                                || transactionContext.getUserExperience() != RequestUserExperience.NORMAL || transactionContext.hasErrors())) {
            if (staticLogger.isTraceEnabled()) {
                staticLogger.trace(encodedStrings[41] + transactionContext.getBusinessTransaction().getId() + "");
            }
            HotspotTracker tracker = HotspotSnapshotManager.getTracker();
            // Without a ready tracker nothing is recorded, not even the current index, because the
            // branch returns either way.
            if (tracker != null && tracker.isReady()) {
                if (staticLogger.isDebugEnabled() && transactionContext.isVerbose()) {
                    staticLogger.debug(encodedStrings[43] + transactionContext.getBusinessTransactionDescription() + "");
                }
                TransactionMonitorService.getTransactionMonitor().recordHotspotSnapshot(transactionContext, tracker);
                // Records the index from the tracker that took the snapshot.
                recordSnapshotIndex(transactionContext, tracker.getSnapshotIndex());
            } else {
                if (staticLogger.isDebugEnabled() && transactionContext.isVerbose()) {
                    staticLogger.debug(encodedStrings[42] + transactionContext.getBusinessTransactionDescription() + encodedStrings[38] + encodedStrings[39]);
                }
            }
            return;
        }
        if (staticLogger.isTraceEnabled()) {
            staticLogger.trace(encodedStrings[40] + transactionContext.getBusinessTransaction().getId() + "");
        }
        // Reached only when no hotspot snapshot was wanted.
        recordSnapshotIndex(transactionContext, HotspotSnapshotManager.getCurrentIndex());
    }

    /**
     * Records the hotspot snapshot index on the business transaction's statistics.
     *
     * @param transactionContext
     * @param snapshotIndex
     */
    private static void recordSnapshotIndex(TransactionContext2 transactionContext, int snapshotIndex) {
        // An index of -1 is skipped. Otherwise, with deep snapshots on, the index metric gets the
        // value and the count metric gets 1 per snapshot.
        if (HotspotSnapshotController.deepSnapshots && snapshotIndex != -1) {
            transactionContext.getBusinessTransaction().getStats().getHotspotIndexMetric().report(snapshotIndex);
            transactionContext.getBusinessTransaction().getStats().getHotspotCountMetric().report(1L);
            if (staticLogger.isTraceEnabled()) {
                staticLogger.trace(encodedStrings[15] + Integer.toString(snapshotIndex));
            }
        }
    }

    /**
     * Resolves the lookup through the configurator for this interceptor's entry point type on
     * every call.
     */
    protected BTLookup getTransactionService() {
        EntryPointConfigurator demarcator = TransactionMonitorService.getEntryPointDemarcator(getEntryPointType());
        BTLookup lookup = demarcator.getLookup();
        return lookup;
    }

    /**
     * Returns false for null request info; otherwise delegates to the configurator's lookup for
     * this entry point type.
     */
    protected boolean matchesTransaction(TransactionContext3 requestInfo, int classLoaderId, boolean isDeferredEntry) {
        if (requestInfo == null) {
            return false;
        }

        BTLookup lookup = getTransactionService();
        boolean result = false;
        if (isDeferredEntry) {
            result = lookup.matchDeferred(requestInfo, classLoaderId,
                    TransactionMonitorService.getEntryPointDemarcator(getEntryPointType()));
        } else {
            result = lookup.match(requestInfo, classLoaderId,
                    TransactionMonitorService.getEntryPointDemarcator(getEntryPointType()));
        }

        return result;

    }

    /**
     * Builds the request info for this call and lets subclasses adjust it.
     * Returns null when there is no target object.
     *
     * @param interceptionContext
     * @param object
     * @param className
     * @param methodName
     * @param params
     * @param isEndPoint
     * @param classLoaderId
     * @return
     */
    public TransactionContext3 resolveRequestInfo(InterceptionContext interceptionContext, Object object, String className, String methodName, Object[] params, boolean isEndPoint, int classLoaderId) {
        // With a null target, neither buildRequestInfo nor the onRequestInfoResolved hook runs.
        if (object == null) {
            return null;
        }
        TransactionContext3 requestInfo = buildRequestInfo(interceptionContext, object, className, methodName, params, classLoaderId);

        onRequestInfoResolved(requestInfo, interceptionContext, object, className, methodName, params);
        return requestInfo;
    }

    /**
     * Decides whether a transaction may start for this call.
     *
     * @param threadCtx
     */
    protected boolean shouldStartTransaction(ThreadContext threadCtx, Object object, String className, String methodName, Object[] params, int classLoaderId) {

        // Checks run in a fixed order and the first failing one returns false: agent disabled,
        // monitor stopped, not registered, type disabled or call excluded, stale thread context,
        // throttled, limit reached. Only the stopped and unregistered cases count a skipped
        // transaction.
        if (!isAgentEnabled()) {
            if (staticLogger.isTraceEnabled()) {
                staticLogger.trace(encodedStrings[32]);
            }
            return false;
        }

        // Return immediately if the agent has already been stopped.
        if (TransactionMonitorService.getTransactionMonitor().isStopped()) {
            TransactionMonitorService.getTransactionMonitor().recordSkippedTransaction();
            if (staticLogger.isTraceEnabled()) {
                staticLogger.trace(encodedStrings[36]);
            }
            return false;
        }

        /* Check for controller registration.
         *
         */
        if (!isRegisteredWithController()) {
            TransactionMonitorService.getTransactionMonitor().recordSkippedTransaction();
            if (staticLogger.isTraceEnabled()) {
                staticLogger.trace(encodedStrings[37]);
            }
            return false;
        }

        /* Check whether this entry point type is disabled or the call is excluded.
         */
        if (isDisabledForType() || isExcludedCall(object, className, methodName, params)) {
            if (staticLogger.isDebugEnabled()) {
                staticLogger.debug(encodedStrings[30] + getEntryPointType() + encodedStrings[34] + encodedStrings[33]);
            }
            return false;
        }

        // A stale thread context blocks the start; beginTransaction then falls back to discovery
        // and endpoint resolution only.
        if (isStateStale(threadCtx)) {
            if (staticLogger.isDebugEnabled()) {
                staticLogger.debug(encodedStrings[31]);
            }
            return false;
        }

        // Throttling is checked before the limit; both are hooks that return false by default.
        if (isThrottled(classLoaderId)) {
            if (staticLogger.isDebugEnabled()) {
                staticLogger.debug(encodedStrings[35]);
            }
            return false;
        }
        if (isBlockedByLimit(classLoaderId)) {
            if (staticLogger.isDebugEnabled()) {
                staticLogger.debug(encodedStrings[35]);
            }
            return false;
        }

        return true;
    }

    /**
     * Hook for subclasses; returning true keeps the transaction from starting.
     *
     * @param classLoaderId
     */
    protected boolean isThrottled(int classLoaderId) {
        return false;
    }

    /**
     * Hook for subclasses; returning true keeps the transaction from starting.
     *
     * @param classLoaderId
     */
    protected boolean isBlockedByLimit(int classLoaderId) {
        return false;
    }

    protected boolean isExcludedCall(Object object, String className, String methodName, Object[] params) {
        return false;
    }

    /**
     * Treats a missing monitor or configuration channel as disabled.
     */
    private boolean isAgentEnabled() {
        AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();
        if (agentContext != null) {
            IConfigurationChannel conf = agentContext.getConfigurationChannel();
            if (conf != null) {
                return conf.isAgentEnabled();
            }
        }
        // If we can't figure out what's going on decide the agent is not
        // enabled.
        return false;
    }

    /**
     * Has no null checks; in shouldStartTransaction it runs only after isAgentEnabled found the
     * monitor and its configuration channel non-null.
     */
    private boolean isRegisteredWithController() {
        return TransactionMonitorService.getTransactionMonitor().getConfigurationChannel().isRegistered();
    }

    /**
     * True when the configurator for this entry point type is disabled.
     */
    protected boolean isDisabledForType() {
        EntryPointConfigurator configurator = TransactionMonitorService.getEntryPointDemarcator(getEntryPointType());
        return !(configurator.isEnabled());
    }

    /**
     * A null thread context is never stale.
     */
    private boolean isStateStale(ThreadContext threadContext) {
        return threadContext != null && threadContext.isStale();
    }

    /**
     * Passed to evaluateSnapshotCandidate when a started transaction is checked for snapshot
     * capture.
     */
    protected RootNodeDescriptor getCallStackSettings() {
        return RootNodeDescriptor.FIRST_INTERCEPTOR;
    }

    //methods to be implemented by implementors
    protected abstract TransactionContext3 buildRequestInfo(InterceptionContext interceptionContext, Object object, String className, String methodName, Object[] params, int classLoaderId);

    /**
     * Hook that runs after buildRequestInfo in resolveRequestInfo, even when the request info is
     * null; the default does nothing.
     */
    protected void onRequestInfoResolved(TransactionContext3 requestInfo, InterceptionContext interceptionContext, Object object, String className, String methodName, Object[] params) {
        //noop
    }

    /**
     * Selects the configurator, lookup, discovery config entry and async snapshot rule used for
     * this interceptor.
     */
    public abstract TransactionEntryPointType getEntryPointType();

    /**
     * Called with request info when a started transaction becomes a snapshot candidate, and for
     * nested calls inside a candidate transaction.
     */
    protected abstract void onTransactionStarted(InterceptionContext interceptionContext, String className, TransactionContext3 requestInfo);


    /**
     * Called only after the transaction context was checked non-null. It logs nothing at debug
     * level when the context has no business transaction, and logging failures are caught and
     * logged at debug level.
     */
    private void logStateDebug(InterceptionContext interceptionContext, String clazz, String method, boolean creating) {
        if (staticLogger.isTraceEnabled()) {
            String st = StackTraceCapture.capture(Thread.currentThread());
            staticLogger.trace(encodedStrings[47] + st);
        }
        TransactionContext2 txContext = interceptionContext.getTransactionContext();
        BusinessTransaction2 bt = txContext.getBusinessTransaction();
        try {
            if (bt != null) {
                staticLogger.debug(encodedStrings[51] + bt + encodedStrings[48] + clazz + "" + method + encodedStrings[50] + encodedStrings[49] + creating + encodedStrings[0] + interceptionContext.getTransactionContext());
            }
        } catch (Exception ex) {
            staticLogger.debug(encodedStrings[52], ex);
        }
    }

    /**
     * Starts a watchdog on the current thread only when the config store's boolean is true
     * (default false). The description is the business transaction text when one is available. The
     * watchdog is stored on the interception context, where cleanupThreadState halts it; errors
     * are logged, not thrown.
     */
    private void startStallWatchdog(String methodName, InterceptionContext interceptionContext) {
        try {
            boolean shouldRunWatchdog = ConfigStore.getInstance().getBoolean(encodedStrings[11], false);
            if (shouldRunWatchdog) {
                TransactionContext2 txContext = interceptionContext.getTransactionContext();
                String txDescription = encodedStrings[13];
                if (txContext != null) {
                    BusinessTransaction2 bt = txContext.getBusinessTransaction();
                    if (bt != null) {
                        txDescription = bt.toString();
                    }
                }
                staticLogger.debug(encodedStrings[10] + txDescription + encodedStrings[12] + methodName);

                StallWatchdog stallWatchdog = new StallWatchdog(Thread.currentThread(), txDescription + encodedStrings[12] + methodName, staticLogger);
                stallWatchdog.start();
                interceptionContext.setStallWatchdog(stallWatchdog);
            }
        } catch (Throwable t) {
            staticLogger.error(encodedStrings[9], t);
        }
    }

    private void cleanupThreadState(InterceptionContext interceptionContext) {
        // Only halts the watchdog; the reference stays on the interception context.
        if (interceptionContext.getStallWatchdog() != null) {
            staticLogger.debug(encodedStrings[20]);
            // clean up stall detection thread
            interceptionContext.getStallWatchdog().halt();
        }

    }

    /**
     * Does nothing unless the context has an exit call context. If it has one, it clears it and,
     * for a candidate, the candidate's exit call too.
     */
    protected void clearTransactionContext(TransactionContext2 txContext) {
        if (txContext != null && txContext.getExitCallContext() != null) {
            txContext.setExitCallContext((ExitCallContext) null);
            if (txContext.isSnapshotCandidate()) {
                Candidate candidate = txContext.getCandidate();
                if (candidate != null) {
                    candidate.clearExitCall();
                }
            }
        }
    }

    @Override
    public int getPriority() {
        // Fixed at 9900 unless a subclass overrides it.
        return 9900;
    }

    /**
     * Autoboxing goes through Byte.valueOf, which caches all 256 byte values, so equal flags give
     * the same Byte instance.
     */
    public static Byte boxByte(byte b) {
        return b;
    }

    /**
     * True when the thread context has no affinity; beginTransaction purges thread contexts for
     * which this returns false.
     */
    public boolean hasNoAffinity(ThreadContext tc, int traceMatchId) {
        return tc.getAffinity() == null;
    }

    /**
     * Built once at class load by passing each entry through encodeChars and then decodeChars.
     * Entries are used by index in log messages, the watchdog config key and its default
     * description, so changing their order shifts every reference.
     */
    private static final String[] encodedStrings = {decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars(""))};

    /**
     * XORs each character with a key chosen by its position and returns the interned string.
     *
     * @param in - characters to process
     * @return String - processed characters
     */
    private static String decodeChars(char[] in) {
        // Works in place on the given array, which encodeChars created with toCharArray, and
        // returns the interned result.
        int len = in.length;
        char[] cin = in;
        for (int i = 0; i < len; i++) {
            char[] c = cin;
            int j = i;
            int b;
            // The key repeats every five positions: index 0 uses 98, 1 uses 51, 2 uses 85, 3 uses
            // 63 and 4 uses 44. Index 7 uses the key for 7 % 5 = 2, which is 85. Applying the same
            // key twice restores a character, since XOR undoes itself.
            switch (i % 5) {
                case 0: {
                    b = 98;
                    break;
                }
                case 1: {
                    b = 51;
                    break;
                }
                case 2: {
                    b = 85;
                    break;
                }
                case 3: {
                    b = 63;
                    break;
                }
                default: {
                    b = 44;
                    break;
                }
            }
            c[j] = (char) (c[j] ^ b);
        }

        // Interned, so equal results share one String instance.
        return (new String(cin)).intern();
    }

    /**
     * Converts the string to characters; a string shorter than two characters has its first character XORed with 44.
     */
    private static char[] encodeChars(String cin) {
        // Only a one-character input is changed. Combined with decodeChars, whose key at position
        // 0 is 98, that character ends up XORed with 44 ^ 98 = 78.
        char[] c = cin.toCharArray();
        if (c.length == 1) {
            int v = c[0];

            c[0] = (char) (v ^ 44);
        }
        return c;
    }

    /**
     * Mask of the two ownership bits: 1 for the thread context and 2 for the transaction.
     * endTransaction returns early when a context has neither.
     */
    public static final byte FLAG_ENTRY_CONTEXT = 0x03;
    /**
     * Set when resolveServiceEndpoint returned an id; endTransaction then records on the endpoint
     * metrics whether the call threw.
     */
    public static final byte FLAG_MATCHED = 0x04;

    /**
     * Set for a discovery transaction or a pending reset; endTransaction then resets the
     * interception context's state.
     */
    public static final byte FLAG_FORCE_SEND = 0x08;
 static {
         // Runs after encodedStrings is initialized, since static initializers execute in textual
         // order.
         staticLogger = Logger.getLogger(decodeChars(encodeChars("")));
        logWrapper = new LoggerAdapter(staticLogger);
        }
}
