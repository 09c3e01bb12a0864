package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelService;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;

/**
 * Sets up the entry and exit point configurators of the transaction monitor service (those of the
 * agent's kernel), instruments them and hands them the agent's configuration.
 */
public class MonitorConfigurator {
    private static final Logger LOG = Logger.getLogger(MonitorConfigurator.class.getName());
    static final String CONFIG_DIRECTORY = "conf";
    static final String CONFIG_FILE = "transaction-monitor.xml";

    private final TransactionMonitorService service;
    private volatile InstrumentationContext instrumentationContext;

    public MonitorConfigurator(TransactionMonitorService service) {
        this.service = service;
    }

    public static void registerDemarcators(EntryPointConfigurator[] entryPointDemarcators,
            ExitPointConfigurator[] exitPointDemarcators, CacheMap<String, ExitPointConfigurator> namedDemarcators) {
        KernelService kernel = AgentKernelLoader.getKernel();
        if (kernel != null) {
            kernel.registerHandlers(entryPointDemarcators, exitPointDemarcators, namedDemarcators);
        }
    }

    public static void attach(TransactionMonitorService service) {
        if (service.fallbackConfigUrl == null) {
            String installDir = AgentKernel.getInstance().getAgentInstallDir();
            File directory = installDir != null ? new File(installDir, CONFIG_DIRECTORY) : new File(CONFIG_DIRECTORY);
            service.fallbackConfigUrl = new File(directory, CONFIG_FILE).getPath();
        }
    }

    public static String getConfigFilePath(TransactionMonitorService service) {
        String runtimeDir = AgentKernel.getInstance().getAgentRuntimeDir();
        File directory = runtimeDir != null ? new File(runtimeDir, CONFIG_DIRECTORY) : new File(CONFIG_DIRECTORY);
        return new File(directory, CONFIG_FILE).getPath();
    }

    public static void reset() {
    }

    public static void setEnabled(TransactionMonitorService service, boolean enabled) {
        if (enabled) {
            service.hotEnable();
        } else {
            service.hotDisable();
        }
    }

    public void setInstrumentationContext(InstrumentationContext instrumentationContext) {
        this.instrumentationContext = instrumentationContext;
    }

    public synchronized void instrumentNow() {
        InstrumentationContext context = instrumentationContext;
        if (context == null || service.serviceContext == null) {
            LOG.warn("Transaction monitor cannot instrument before its instrumentation service is set");
            return;
        }
        SnapshotContext snapshotContext = (SnapshotContext) service.serviceContext.getService(SnapshotContext.class);
        for (EntryPointConfigurator configurator : TransactionMonitorService.entryPointDemarcators) {
            if (configurator != null) {
                configurator.instrument(context, snapshotContext);
            }
        }
        for (ExitPointConfigurator configurator : TransactionMonitorService.exitPointDemarcators) {
            if (configurator != null) {
                configurator.instrument(context, snapshotContext);
            }
        }
    }

    public void applyConfig() {
        if (service.serviceContext == null || service.agentConfig == null) {
            return;
        }
        IConfigManager configManager = service.serviceContext.getAgentKernel().getConfigManager();
        for (EntryPointConfigurator configurator : TransactionMonitorService.entryPointDemarcators) {
            if (configurator != null) {
                configurator.configure(service.agentConfig, configManager);
            }
        }
        for (ExitPointConfigurator configurator : TransactionMonitorService.exitPointDemarcators) {
            if (configurator != null) {
                configurator.configure(service.agentConfig, configManager);
            }
        }
    }

    public void onAgentConfigChanged(AgentEvent event) {
        applyConfig();
    }

    public synchronized void reinitialize() {
        applyConfig();
        instrumentNow();
    }
}
