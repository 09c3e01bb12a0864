/*
 * Management bean that exposes transaction-monitor settings and counters. Most getters pass
 * straight through to the AgentContext given at construction. The started and continuing
 * transaction totals and the per-transaction counts are kept in this class. Per-transaction counts
 * are gathered only while detail mode is on; their map is created on the first count and cleared
 * when detail mode is turned off or counts are reset. Inflight figures come only from a
 * TransactionMonitor context; any other context reads as zero or an empty string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AbstractMBean;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.util.BatchCounter;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public class TransactionMonitorInfoProvider extends AbstractMBean implements TransactionMonitorInfoProviderMBean, ManagedInfoProvider  {

	private volatile int numStartedTransactions;
	private volatile int numContinuingTransactions;
    private volatile boolean detailMode;
	/**
	 * Volatile so that a map created lazily in incrementTranCount is seen fully built by threads
	 * that read the field without taking the lock.
	 */
	private volatile ConcurrentMap<String, BatchCounter> mapOfCountsByTransaction;
	private final AgentContext transactionMonitor;
	TransactionMonitorInfoProvider(Logger logger, AgentContext transactionMonitor) {
		super(logger);
		this.transactionMonitor = transactionMonitor;
	}
	@Override
	protected String getMBeanTypeName() {
		// Type name handed to the AbstractMBean base class, taken from the decoded strings table.
		return strings[2];
	}

	public void incrementNumberOfStartedTransactions(int newTransactionCount) {
		// Adds a whole batch rather than one, so a count of 0 leaves the total unchanged and a
		// negative count lowers it.
		this.numStartedTransactions += newTransactionCount;
	}

	public void incrementNumberOfContinuingTransactions(int transactionCount) {
		this.numContinuingTransactions += transactionCount;
	}

	public boolean isDisabled() {
		return transactionMonitor.isDisabled();
	}

	public boolean isPaused() {
		return transactionMonitor.isPaused();
	}

	public boolean isBTLockdownInEffect() {
		return transactionMonitor.isBTLockdownInEffect();
	}

	public boolean isEnableOnReceiveCorrelation() {
		return transactionMonitor.isEnableOnReceiveCorrelation();
	}

	public boolean isEnableCompletionListenerCorrelation() {
		return transactionMonitor.isEnableCompletionListenerCorrelation();
	}

	public boolean isCollectUserDataSync() {
		return transactionMonitor.isCollectUserDataSync();
	}

	public boolean isEnableDefaultHTTPErrorCode() {
		return transactionMonitor.isEnableDefaultHTTPErrorCode();
	}

	public boolean isCaptureErrorURLs() {
		return transactionMonitor.isCaptureErrorURLs();
	}

	public boolean isBTCPUMonitoringEnabled() {
		return transactionMonitor.isBTCPUMonitoringEnabled();
	}

	public int getMinLoadForDiagnosticSessionEvaluation() {
		return transactionMonitor.getMinLoadForDiagnosticSessionEvaluation();
	}

	public int getMinSlowRequestCaptureTime() {
		return transactionMonitor.getMinSlowRequestCaptureTime();
	}

	public boolean isFallBackToWebServiceUri() {
		return transactionMonitor.isFallBackToWebServiceUri();
	}

	public boolean isUseOldServletSplitOnGetParameterRule() {
		return transactionMonitor.isUseOldServletSplitOnGetParameterRule();
	}

	public int getMaxDataGatherer() {
		return transactionMonitor.getMaxDataGatherer();
	}

	public int getMaxDataLengthPerGatherer() {
		return transactionMonitor.getMaxDataLengthPerGatherer();
	}

	public int getMaxDataPointsPerGatherer() {
		return transactionMonitor.getMaxDataPointsPerGatherer();
	}

	public int getMaxPreparedStatementGlobalCacheSize() {
		return transactionMonitor.getMaxPreparedStatementGlobalCacheSize();
	}

	public int getMinARTToCaptureBTCPU() {
		return transactionMonitor.getMinARTToCaptureBTCPU();
	}

	public int getHttpBackendResolutionFirstNSegments() {
		return transactionMonitor.getMinARTToCaptureBTCPU();
	}

	public int getHttpBackendResolutionLastNSegments() {
		return transactionMonitor.getHttpBackendResolutionLastNSegments();
	}

	public int getNumberOfInflightTransactions() {
		// Only a TransactionMonitor exposes inflight transactions; any other AgentContext reports
		// 0 here.
		if(transactionMonitor instanceof TransactionMonitor){
			return ((TransactionMonitor)transactionMonitor).getInflightTransactions().getCount();
		}
		else{
			return 0;
		}
	}

	public int getMaxDiscoveredBackends() {
		return transactionMonitor.getMaxDiscoveredBackends();
	}

	public boolean isEnableEueCorrelationForPartialSnapshot() {
		return transactionMonitor.isEnableEueCorrelationForPartialSnapshot();
	}

	public int getMaxLogMessagesPerSnapshot() {
		return transactionMonitor.getMaxLogMessagesPerSnapshot();
	}

	public boolean isCorrelationSplitDisabled() {
		return transactionMonitor.isCorrelationSplitDisabled();
	}

	public boolean isAxis2TransportCorrelationEnabled() {
		return transactionMonitor.isAxis2TransportCorrelationEnabled();
	}

	public boolean isIgnoreExitCallOnReEntry() {
		return transactionMonitor.isIgnoreExitCallOnReEntry();
	}

	public boolean isPoolableHashMapEnabled() {
		return transactionMonitor.isPoolableHashMapEnabled();
	}

	public boolean isSaveAllExitCalls() {
		return transactionMonitor.isSaveAllExitCalls();
	}

	public int getMaxDeferredExitCallCount() {
		return transactionMonitor.getMaxDeferredExitCallCount();
	}

	public boolean isEnableSoapHeaderCorrelation() {
		return transactionMonitor.isEnableSoapHeaderCorrelation();
	}

	public boolean isEnableXmlIdentification() {
		return transactionMonitor.isEnableXmlIdentification();
	}

	public boolean isEnableJsonIdentification() {
		return transactionMonitor.isEnableJsonIdentification();
	}

	public boolean isGroupUnmonitoredBackends() {
		return transactionMonitor.isGroupUnmonitoredBackends();
	}

	public long getDeleteOrphanedCRCsAfter() {
		return transactionMonitor.getDeleteOrphanedCRCsAfter();
	}

	public boolean isLocalOnlySQLCache() {
		return transactionMonitor.isLocalOnlySQLCache();
	}

	public boolean isSpringIntegrationEntryPointDetectionEnabled() {
		return transactionMonitor.isSpringIntegrationEntryPointDetectionEnabled();
	}

	public int getMaxMetricNameLength() {
		return transactionMonitor.getMaxMetricNameLength();
	}

	public boolean isNumMaxCorrelationHeaderSizeWarningsHit() {
		return transactionMonitor.isNumMaxCorrelationHeaderSizeWarningsHit();
	}

	public int getMaxCorrelationHeaderSize() {
		return transactionMonitor.getMaxCorrelationHeaderSize();
	}

	public boolean isDevMode() {
		return transactionMonitor.isDevMode();
	}

	public int getCurrentServiceEndPoints() {
		return transactionMonitor.getCurrentServiceEndPoints();
	}

	public boolean isPercentileMetricsEnabled() {
		return transactionMonitor.isPercentileMetricsEnabled();
	}

	public int getTransactionLimit() {
		return transactionMonitor.getTransactionLimit();
	}

    public void setDetailMode(boolean b) {
        this.detailMode = b;
        // Turning detail mode off drops every gathered per-transaction count, so turning it back
        // on starts from zero; turning it on leaves any existing map as it is.
        if ((!b) && mapOfCountsByTransaction != null) {
            mapOfCountsByTransaction.clear();
        }
    }
    
    public boolean isDetailMode() {
        return this.detailMode;
    }

	public int getNumberOfStartedTransactions() {
		return this.numStartedTransactions;
	}

	public int getNumberOfContinuingTransactions() {
		return this.numContinuingTransactions;
	}

	public String getInflightTransactionNames() {
        StringBuilder inflightTransactionNames = new StringBuilder();
        if (transactionMonitor instanceof TransactionMonitor) {
            String[] allTransactions = ((TransactionMonitor) transactionMonitor).getInflightTransactions().getTransactionNames();
            // Names are joined with newlines and no trailing one, so names a and b give a, a
            // newline, then b; a null or empty array gives an empty string.
            if (allTransactions != null && allTransactions.length > 0) {
                for (String transactionName : allTransactions) {
                    if (inflightTransactionNames.length() > 0) {
                        inflightTransactionNames.append("\n");
                    }
                    inflightTransactionNames.append(transactionName);
                }
            }
        }
        return inflightTransactionNames.toString();
	}

    public void incrementTranCount(String transactionName) {
        // Calls made while detail mode is off are dropped entirely, so nothing from that period
        // can be reported later.
        if (detailMode) {
            // Double-checked creation: the unlocked check keeps the common path free of locking,
            // and the locked re-check stops two threads from each installing a map and losing
            // counts.
            if (mapOfCountsByTransaction == null) {
                synchronized (this) {
                    if (mapOfCountsByTransaction == null) {
                        mapOfCountsByTransaction = new CacheMap<String, BatchCounter>();
                    }
                }
            }
            BatchCounter count = mapOfCountsByTransaction.get(transactionName);
            // When two threads miss the same name at once, putIfAbsent lets only one counter in;
            // the other thread adopts the winner's counter, so both increments land on the same
            // counter.
            if (count == null) {
                count = new BatchCounter(0);
                BatchCounter countTemp = mapOfCountsByTransaction.putIfAbsent(transactionName, count);
                if (countTemp != null) {
                    count = countTemp;
                }
            }
            count.increment();
        }
    }

    public String getCountsByTransaction() {
        StringBuilder builder = new StringBuilder();
        // Outside detail mode a fixed message is returned instead of any counts.
        if (!detailMode) {
        	builder.append(strings[0]);
            return builder.toString();
        }
        
        // The map is still null if nothing was counted in detail mode, and the result is then an
        // empty string. Otherwise entries are separated by newlines, each formatted from the
        // transaction name and its current count.
        if (mapOfCountsByTransaction != null) {
            for (Map.Entry<String, BatchCounter> entry : mapOfCountsByTransaction.entrySet()) {
                String tranName = entry.getKey();
                BatchCounter counter = entry.getValue();
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(String.format(strings[1], tranName, counter.get()));
            }
        }
        return builder.toString();
    }

    public void resetCounts() {
        // Clears the per-transaction counts and zeroes both totals, but leaves detail mode as it
        // is.
        if (mapOfCountsByTransaction != null) {
            mapOfCountsByTransaction.clear();
        }
        this.numContinuingTransactions = 0;
        this.numStartedTransactions = 0;
    }

    /**
     * Static, so it is filled at class load, before any instance method can read it, even though
     * it sits at the end of the class.
     */
    private static final String[] strings = {
        decode("").intern(),
        decode("").intern(),
        decode("").intern(),
    };

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // XOR with key[index % 5], so index 8 uses key[3], which is 126.
            chars[index] ^= new int[]{60, 17, 19, 126, 92}[index % 5];
        }
        return new String(chars);
    }}
