package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.matchrule.EntryPointDetector;

/**
 * An entry point monitor of another agent's platform: it names its agent, creates the rule state
 * of its entry points, gives its discovery strategy and registers listeners that start with it.
 */
public abstract class AbstractTransactionService extends AbstractTransactionMonitorService {
    protected final AgentContext context = serviceContext;
    protected final AbstractTransactionMonitor2.Handlers listenerRegistry = new AbstractTransactionMonitor2.Handlers();

    protected String getAgentName() {
        return serviceName;
    }

    protected EntryPointDetector createContext() {
        return null;
    }

    public DiscoveryStrategyResolver getMonitorConfig() {
        return null;
    }

    protected void registerListeners() {
    }

    @Override
    protected String getServiceName() {
        return getAgentName();
    }

    @Override
    protected EntryPointDetector createEntryPointDetector() {
        return createContext();
    }

    @Override
    public DiscoveryStrategyResolver getConfig() {
        return getMonitorConfig();
    }

    @Override
    protected void registerHandlers() {
        registerListeners();
    }

    @Override
    public void start() {
        super.start();
        listenerRegistry.start();
    }
}
