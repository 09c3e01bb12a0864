package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * The transaction demarcator of the non-experimental mode: transactions are
 * kept under string keys (the transaction name or the correlation header they
 * continue) by the {@link com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionManager
 * common transaction manager}, with an expiring entry cache.
 */
public class LegacyTransactionMonitorFacade implements TransactionManager {

    private static final Logger logger = Logger.getLogger(LegacyTransactionMonitorFacade.class.getName());

    /** seconds between expiry cycles when none is configured */
    public static final int DEFAULT_CYCLE_SECONDS = 60;

    private final com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionManager manager;
    private final StoreDemarcationSink sink = new StoreDemarcationSink(new TransactionContextCache());
    private final ExitCallTracker exitCallTracker = new ExitCallTracker();
    /** key of the transaction the current thread began through this facade */
    private final ThreadLocal<String> currentKey = new ThreadLocal<String>();
    private final int congestionThreshold;
    private final int expandedCapacity;
    private volatile InstrumentationContext instrumentationContext;

    public LegacyTransactionMonitorFacade(IConfigManager configManager, Scheduler scheduler, ConfigData config) {
        this(configManager, scheduler, null, config.getTransactionLimit(), DEFAULT_CYCLE_SECONDS);
    }

    /**
     * @param congestionThreshold most entries the expiring cache holds
     * @param expandedCapacity    seconds between expiry cycles
     */
    public LegacyTransactionMonitorFacade(IConfigManager configManager, Scheduler scheduler,
                                          InstrumentationContext instrumentationContext,
                                          int congestionThreshold, int expandedCapacity) {
        this.congestionThreshold = congestionThreshold;
        this.expandedCapacity = expandedCapacity > 0 ? expandedCapacity : DEFAULT_CYCLE_SECONDS;
        this.instrumentationContext = instrumentationContext;
        this.manager = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionManager(
                configManager, scheduler, congestionThreshold, this.expandedCapacity);
    }

    // ---- ITransactionDemarcator

    /** Begin a transaction named {@code transactionName}; @return its key */
    public String beginOriginatingTransactionAndAddCurrentThread(String transactionName, String context) {
        if (transactionName == null) {
            return null;
        }
        String key = context != null ? String.valueOf(context) : transactionName;
        String result = manager.resumeTransaction(transactionName, key, false);
        if (result != null) {
            currentKey.set(result);
        }
        return result;
    }

    /** Begin the transaction that continues the caller's {@code correlationHeader}; @return its key */
    public String beginContinuingTransactionAndAddCurrentThread(String correlationHeader, String context) {
        if (correlationHeader == null) {
            return null;
        }
        String key = context != null ? String.valueOf(context) : correlationHeader;
        String result = manager.startTransaction(correlationHeader, key, false, true);
        if (result != null) {
            currentKey.set(key);
            return key;
        }
        return null;
    }

    public boolean endOriginatingTransactionAndRemoveCurrentThread() {
        return endCurrent(null);
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread() {
        return endCurrent(null);
    }

    public boolean removeCurrentThreadFromTransaction(String errorCode, Throwable thrown) {
        return removeCurrentThreadFromTransaction(thrown);
    }

    public String beginExternalCall(Map<String, String> ids, String exitPointURI, boolean waitForExternalCall) {
        return beginExternalCall(exitPointURI, null, waitForExternalCall);
    }

    public String beginExternalCall(String exitPointName, String externalFQDN, boolean async) {
        return exitCallTracker.callWithKey(exitPointName, externalFQDN, async);
    }

    public void endExternalCall(boolean continuingFlow, String id) {
        exitCallTracker.endExitCall(continuingFlow, id);
    }

    private boolean endCurrent(Throwable error) {
        String key = currentKey.get();
        currentKey.remove();
        if (key == null) {
            TransactionContext2 current = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
            if (current == null) {
                return false;
            }
            key = sink.createTransactionKey(current);
        }
        if (error != null) {
            return manager.endTransactionWithError(key, false, null, error);
        }
        return manager.endTransaction(key, false);
    }

    // ---- TransactionManager

    public void configure(ConfigData config, IConfigManager configManager) {
        // the limits are fixed when the facade is made; a new facade takes new ones
    }

    public void setInstrumentationContext(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
    }

    public void onAgentConfigChanged(AgentEvent event) {
    }

    public DemarcationSink getDemarcatorSink() {
        return sink;
    }

    public int getCongestionThreshold() {
        return congestionThreshold;
    }

    public int getExpandedCapacity() {
        return expandedCapacity;
    }

    public void shutdown() {
        manager.shutdown();
        manager.reset();
        sink.clear();
    }

    public AsyncCorrelationContext getCorrelationContext(Object correlationId) {
        if (correlationId instanceof AsyncCorrelationContext) {
            return (AsyncCorrelationContext) correlationId;
        }
        if (correlationId == null) {
            return null;
        }
        TransactionContext2 transaction = sink.findTransaction(String.valueOf(correlationId));
        return transaction != null ? transaction.getCorrelationContext() : null;
    }

    public void renameCorrelation(String oldCorrelationId, String newCorrelationId) {
        if (oldCorrelationId == null || newCorrelationId == null) {
            return;
        }
        TransactionContext2 transaction = sink.findTransaction(oldCorrelationId);
        if (transaction != null) {
            sink.replaceTransactionKey(oldCorrelationId, newCorrelationId, transaction);
        }
    }

    public boolean addCurrentThreadToTransaction(String transactionId, String callKey, Map<String, String> correlation) {
        TransactionContext2 transaction = transactionId != null ? sink.findTransaction(transactionId) : null;
        if (transaction == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No transaction to join under " + transactionId);
            }
            return false;
        }
        TransactionMonitorService.getTransactionMonitor().bindToThread(transaction);
        currentKey.set(transactionId);
        if (correlation != null && !correlation.isEmpty()) {
            manager.addSnapshotProperties(correlation);
        }
        return true;
    }

    public Object startContinuingTransaction(AsyncCorrelationContext context) {
        TransactionContext2 transaction = sink.getTransaction(context);
        if (transaction == null) {
            return null;
        }
        TransactionMonitorService.getTransactionMonitor().bindToThread(transaction);
        return transaction;
    }

    public boolean removeCurrentThreadFromTransaction(Throwable error) {
        TransactionContext2 current = TransactionMonitorService.getTransactionMonitor().getCurrentTransaction();
        if (current == null) {
            return false;
        }
        if (error != null) {
            manager.reportError(null, error);
        }
        currentKey.remove();
        TransactionMonitorService.getTransactionMonitor().unbindFromThread();
        return true;
    }

    public boolean endContinuingTransactionAndRemoveCurrentThread(Throwable error) {
        return endCurrent(error);
    }
}
