package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.ConfigSnapshot;

/**
 * A part of the transaction monitor that follows its configuration: it is
 * initialized from the agent settings, updated when the transaction
 * configuration changes and told when instrumentation becomes available.
 */
public interface TransactionService {

    void initialize(ConfigData data, IConfigManager configManager);

    void onConfigUpdate(ConfigSnapshot data, boolean createOnLoad);

    void onConfigRemove(ConfigSnapshot data);

    void onContextChange(InstrumentationContext context, SnapshotContext snapshotContext);

    void reset();

    void setEnabled(boolean enabled);

    boolean isEnabled();
}
