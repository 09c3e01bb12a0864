package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The transaction monitor's settings and counters as published over JMX.
 */
public interface TransactionMonitorInfoProviderMBean {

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

    int getHttpBackendResolutionFirstNSegments();

    int getHttpBackendResolutionLastNSegments();

    int getNumberOfInflightTransactions();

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

    int getNumberOfStartedTransactions();

    int getNumberOfContinuingTransactions();

    String getInflightTransactionNames();

    String getCountsByTransaction();

    void resetCounts();
}
