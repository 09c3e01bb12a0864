package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Binds the interceptors of a kind of match point rules: configured with the
 * agent settings, the match point configuration and the service endpoints,
 * then started to instrument the matching methods.
 */
public abstract class MatchPointBinder {

    public abstract void configure(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext,
                                   TransactionMatchPointConfig matchPointConfig, ServiceEndpointRegistry serviceEndpoints);

    public abstract void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig);

    public abstract void start();
}
