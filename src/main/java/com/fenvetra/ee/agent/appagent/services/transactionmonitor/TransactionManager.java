package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DemarcationSink;

import java.util.Map;

/**
 * The transaction demarcator that the transaction monitor service runs: it
 * begins and ends transactions for threads, continues them on the threads
 * work is handed to, and keeps the correlation of that work.
 */
public interface TransactionManager extends ITransactionDemarcator {

    void configure(ConfigData config, IConfigManager configManager);

    void setInstrumentationContext(InstrumentationContext instrumentationContext);

    void onAgentConfigChanged(AgentEvent event);

    DemarcationSink getDemarcatorSink();

    int getCongestionThreshold();

    int getExpandedCapacity();

    void shutdown();

    AsyncCorrelationContext getCorrelationContext(Object correlationId);

    void renameCorrelation(String oldCorrelationId, String newCorrelationId);

    boolean addCurrentThreadToTransaction(String transactionId, String callKey, Map<String, String> correlation);

    Object startContinuingTransaction(AsyncCorrelationContext context);

    boolean removeCurrentThreadFromTransaction(Throwable error);

    boolean endContinuingTransactionAndRemoveCurrentThread(Throwable error);
}
