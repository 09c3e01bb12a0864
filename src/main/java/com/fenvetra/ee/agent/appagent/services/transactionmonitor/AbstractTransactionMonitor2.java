package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DiscoveryStrategyResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.matchrule.EntryPointDetector;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry point monitor that finds and names its transactions with its discovery strategy and,
 * when instrumented, starts the handlers it registered.
 */
public abstract class AbstractTransactionMonitor2 extends EntryPointConfigurator {
    private static final Logger LOG = Logger.getLogger(AbstractTransactionMonitor2.class.getName());

    protected final AgentContext serviceContext = TransactionMonitorService.getAgentContext();
    protected final AgentContext monitorContext = serviceContext;
    protected final Handlers handlerRegistry = new Handlers();
    protected final Handlers registry = handlerRegistry;
    protected final Handlers scheduler = handlerRegistry;
    private volatile boolean started;

    protected String getName() {
        return getClass().getSimpleName();
    }

    protected String getServiceName() {
        return getName();
    }

    protected EntryPointDetector createMonitor() {
        return null;
    }

    protected EntryPointDetector createEntryPointDetector() {
        return createMonitor();
    }

    public DiscoveryStrategyResolver getConfig() {
        return null;
    }

    public DiscoveryStrategyResolver getDiscoveryStrategyResolver() {
        return getConfig();
    }

    protected void initialize() {
    }

    protected void registerHandlers() {
    }

    protected void registerTasks() {
    }

    @Override
    public TransactionEntryPointType getEntryPoint() {
        EntryPointConfigurator[] configurators = TransactionMonitorService.entryPointDemarcators;
        for (int i = 0; i < configurators.length; i++) {
            if (configurators[i] == this) {
                return TransactionEntryPointType.values()[i];
            }
        }
        return null;
    }

    @Override
    public BTLookup getLookup() {
        return getDiscoveryStrategyResolver();
    }

    @Override
    public synchronized void instrument(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        if (started) {
            return;
        }
        initialize();
        registerHandlers();
        registerTasks();
        handlerRegistry.start();
        started = true;
        LOG.info("Started transaction monitor " + getServiceName() + " with " + handlerRegistry.size() + " handlers");
    }

    /**
     * The handlers and tasks of the monitor; those that are runnable run once it starts.
     */
    public static final class Handlers {
        private final List<Object> handlers = new ArrayList<Object>();

        public synchronized void register(Object handler) {
            if (handler != null) {
                handlers.add(handler);
            }
        }

        public void add(Object handler) {
            register(handler);
        }

        public void addListener(Object listener) {
            register(listener);
        }

        public void schedule(Object task) {
            register(task);
        }

        public synchronized int size() {
            return handlers.size();
        }

        public synchronized List<Object> getHandlers() {
            return new ArrayList<Object>(handlers);
        }

        public void start() {
            for (Object handler : getHandlers()) {
                if (handler instanceof Runnable) {
                    try {
                        ((Runnable) handler).run();
                    } catch (RuntimeException e) {
                        LOG.warn("Handler " + handler + " failed to start", e);
                    }
                }
            }
        }
    }
}
