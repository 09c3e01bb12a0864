package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNodeDescriptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.CacheListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorCaptureService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.AsyncTransactionConfigs;

import java.util.List;
import java.util.Observer;

/**
 * What the transaction monitor offers to interceptors, detectors and
 * reporters: the state of the current thread, the transaction lifecycle, the
 * registries and recorders it owns and its settings. The transaction monitor
 * that the service creates is the implementation.
 */
public interface AgentContext {

    InterceptionContext getInterceptionContext();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext getThreadContext();

    ThreadContext getCurrentThreadContext();

    TransactionContext2 getTransactionContext();

    TransactionContext2 getCurrentTransaction();

    TransactionContext2 getCurrentTransactionContext();

    TransactionContext2 getCurrentContext();

    TransactionContext2 getActiveSession();

    TransactionContext2 getTransactionData();

    ExitCallContext getActiveExitCall();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionState getTransactionState();

    void setCurrentTransaction(TransactionContext2 transaction);

    void clearCurrentTransaction();

    void attachToCurrentThread(TransactionContext2 transaction);

    void initTransaction(TransactionContext2 transaction);

    void startTransaction(BusinessTransaction2 transaction);

    void startTransaction(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType);

    TransactionContext2 createTransactionContext(List<String> businessNames, List<String> businessTypes,
            List<String> businessComponents, List<String> matchFields, List<String> matchCriteria,
            List<String> componentNames, BusinessTransactionType transactionType,
            TransactionEntryPointType entryPointType, List<ComponentEntry> exitPoints);

    void registerTransactionContext(TransactionContext2 transaction);

    void addTransactionContext(TransactionContext2 transaction);

    void registerAsyncTransaction(TransactionContext2 transaction);

    void completeTransaction(TransactionContext2 transaction);

    void onTransactionEnd(TransactionContext2 transaction);

    void reportErrors(TransactionContext2 transaction, long businessTransactionId);

    void setCallGraphRoot(TransactionContext2 transaction, RootNodeDescriptor root);

    void setPendingName(String name);

    boolean applyTransactionName(String name);

    void markNotTracked();

    void recordSkipped();

    boolean isTracked(TransactionContext2 transaction);

    boolean isTracked(long businessTransactionId);

    boolean isTracked(String name);

    boolean shouldCacheExitCall(TransactionContext2 transaction);

    BusinessTransaction2 findBusinessTransaction(long businessTransactionId, List exitCalls);

    boolean isExcluded(String name, TransactionEntryPointType entryPointType);

    boolean isExcludedName(String name, TransactionEntryPointType entryPointType);

    boolean isDuplicateRequest(List<ComponentEntry> exitPoints, String originTransactionGuids);

    void recordExitPoints(List<ComponentEntry> exitPoints);

    void registerBackends(List<ComponentEntry> components);

    boolean isBlockedComponent(long componentId);

    void recordCrossAppCall(CorrelationHolder correlation);

    void registerEntryPoint(TransactionEntryPointType entryPointType, BusinessTransactionType transactionType,
            ServletMatchRule rule, String name);

    boolean correlate(String correlationId, boolean start);

    void clearCorrelation();

    boolean isCorrelationEnabled();

    boolean isHandOffSuppressed();

    void clearHandOffSuppressed();

    void registerListener(CacheListener listener);

    void addObserver(Observer observer);

    boolean isHeaderSizeWarningLogged();

    void markHeaderSizeWarningLogged();

    IConfigurationChannel getConfigurationChannel();

    IConfigurationChannel getAgentState();

    AgentKernel getKernel();

    AgentServices getServices();

    EventPublisher getEventPublisher();

    ErrorCaptureService getErrorCaptureService();

    DiagnosticSampler getDiagnosticSampler();

    StallDetector getThresholdService();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ExitCallMetricCache getMetricCache();

    MetricReporter getMetricReporter();

    ExitCallRegistry getExitCallRegistry();

    ExitCallRecorder getExitCallRecorder();

    AsyncTransactionConfigs getAsyncConfigs();

    BTContextRegistry getBTRegistry();

    BTContextRegistry getBusinessTransactionRegistry();

    BTProvider getBTProvider();

    DiscoveryTracker getDiscoveryTracker();

    ExitPointConfig getExitPointConfig();

    ExitPointFilter getExitPointFilter();

    ExitCallAggregator getExitCallAggregator();

    ProtectedCallRecorder getProtectedCallRecorder();

    SnapshotTracker getSnapshotTracker();

    SnapshotStatistics getSnapshotStatistics();

    ErrorCollector getErrorCollector();

    ErrorCollector getErrorRecorder();

    ErrorCollector getErrorRegistry();

    CallGraphTracker getCallGraphTracker();

    InterceptorState getInterceptorState();

    AsyncManager getAsyncManager();

    AsyncManager getAsyncTracker();

    AsyncManager getAsyncTransactionTracker();

    InstrumentationManager getInstrumentationManager();

    com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ContextStore getContextStore();

    OverflowBackendResolver getOverflowBackendResolver();

    XbtRegistry getXbtRegistry();

    DebugConfig getDebugConfig();

    CorrelationHeaderGenerator getCorrelationHeaderGenerator();

    EntryPointRegistry getEntryPointRegistry();

    StateManager getStateManager();

    SuppressionState getSuppressionState();

    BciEngine getBciEngine();

    MonitorConfiguration getConfiguration();

    Object getCrossAppFilter();

    String[] getStringArrayProperty(String name);

    boolean isEnabled(String name);

    int getCacheSize();

    int getMaxBackendCount();

    int getMaxBusinessTransactions();

    int getMaxHeaderSize();

    boolean isBTLimitReached();

    boolean isSuspended();

    boolean isMonitoringEnabled();

    boolean isInterceptionEnabled();

    boolean isBackgroundCaptureEnabled();

    boolean isOrphanExitCallSnapshotEnabled();

    boolean isExitCallCountingEnabled();

    boolean isBackendResolutionEnabled();

    boolean isAsyncCorrelationEnabled();

    boolean isCpuTimingEnabled();

    boolean isSamplingRequested();

    boolean isPojoEntryEnabled();

    boolean isSpringIntegrationEnabled();

    boolean isStatusDetectionEnabled();

    boolean isLogErrorEnabled();

    boolean isSessionIdCheckSkipped();

    boolean isMethodSplitEnabled();

    boolean isPayloadSplitEnabled();

    boolean useServletParameterApi();

    boolean isDisabled();

    boolean isPaused();

    boolean isBTLockdownInEffect();

    boolean isEnableOnReceiveCorrelation();

    boolean isEnableCompletionListenerCorrelation();

    boolean isCollectUserDataSync();

    boolean isEnableDefaultHTTPErrorCode();

    boolean isCaptureErrorURLs();

    boolean isBTCPUMonitoringEnabled();

    int getMinLoadForDiagnosticSessionEvaluation();

    int getMinSlowRequestCaptureTime();

    boolean isFallBackToWebServiceUri();

    boolean isUseOldServletSplitOnGetParameterRule();

    int getMaxDataGatherer();

    int getMaxDataLengthPerGatherer();

    int getMaxDataPointsPerGatherer();

    int getMaxPreparedStatementGlobalCacheSize();

    int getMinARTToCaptureBTCPU();

    int getHttpBackendResolutionLastNSegments();

    int getMaxDiscoveredBackends();

    boolean isEnableEueCorrelationForPartialSnapshot();

    int getMaxLogMessagesPerSnapshot();

    boolean isCorrelationSplitDisabled();

    boolean isAxis2TransportCorrelationEnabled();

    boolean isIgnoreExitCallOnReEntry();

    boolean isPoolableHashMapEnabled();

    boolean isSaveAllExitCalls();

    int getMaxDeferredExitCallCount();

    boolean isEnableSoapHeaderCorrelation();

    boolean isEnableXmlIdentification();

    boolean isEnableJsonIdentification();

    boolean isGroupUnmonitoredBackends();

    long getDeleteOrphanedCRCsAfter();

    boolean isLocalOnlySQLCache();

    boolean isSpringIntegrationEntryPointDetectionEnabled();

    int getMaxMetricNameLength();

    boolean isNumMaxCorrelationHeaderSizeWarningsHit();

    int getMaxCorrelationHeaderSize();

    boolean isDevMode();

    int getCurrentServiceEndPoints();

    boolean isPercentileMetricsEnabled();

    int getTransactionLimit();
}
