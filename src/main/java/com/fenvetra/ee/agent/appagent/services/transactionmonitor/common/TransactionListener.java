package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;

/**
 * A part of a transaction monitor service that is configured, then
 * initialized with the instrumentation, then started.
 */
public interface TransactionListener {
    void configure(ConfigData configData, IConfigManager configManager);

    void initialize(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext);

    default void start() {
    }
}
