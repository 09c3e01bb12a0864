package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BtDiscoveryConfigSource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

public class KernelCore {
    private static final KernelCore instance = new KernelCore();

    public static KernelCore getInstance() {
        return instance;
    }

    public BtDiscoveryConfigSource getDiscoveryConfigSource() {
        return TransactionMonitorService.getDiscoverySource();
    }
}
