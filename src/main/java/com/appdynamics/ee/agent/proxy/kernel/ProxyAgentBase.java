/*
 * An abstract agent kernel that plugs proxy components into the hooks inherited from AgentKernel.
 * Config lifecycle calls (apply, reload, reset, sync, flush) are forwarded to the ConfigHandler of
 * the AgentProxyService singleton. A missing service becomes a logged warning. Other hooks install
 * the JDBC exit-point monitor, the call-stack snapshot policy, the request counter tracker and
 * metric settings, while the rest return constants or do nothing. A static counter links
 * applyControllerSettings and rollLogFiles through the shared
 * AFastMethodInterceptor.tracingEnabled flag. Subclasses build and consume the PHPAgentProtobufs
 * and BackendCfg messages.
 */
package com.appdynamics.ee.agent.proxy.kernel;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.PHPAgentProtobufs.BTMetrics;
import appdynamics.pb.PHPAgentProtobufs.ConfigRequest;
import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.ErrorConfig.Builder;
import appdynamics.pb.PHPAgentProtobufs.ProcessCallGraphRequest;
import appdynamics.pb.PHPAgentProtobufs.TransactionConfig;

import com.appdynamics.ee.agent.proxy.AgentProxyService;
import com.appdynamics.ee.agent.proxy.BtInfoCache;
import com.appdynamics.ee.agent.proxy.CallStackSnapshotPolicy;
import com.appdynamics.ee.agent.proxy.ConfigHandler;
import com.appdynamics.ee.agent.proxy.RequestCounterTracker;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.kernel.ControllerSettings;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigResponse;
import com.fenvetra.ee.agent.appagent.services.bciengine.AgentContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSampler3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointConfigurator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointConfigurator;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.util.AgentLogger;
import com.fenvetra.ee.agent.util.SimpleAgentLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.ControllerEventNotifier;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;

public abstract class ProxyAgentBase extends AgentKernel {
    /**
     * Assigned in the static initializer after messages, using a decoded logger name.
     */
    static final Logger LOG;
    private static final String SEPARATOR = " ";

    /**
     * The cast throws ClassCastException if the kernel loaded by AgentKernelLoader is not a
     * ProxyAgentBase.
     */
    public static ProxyAgentBase getInstance() {
        ProxyAgentBase inst = (ProxyAgentBase) AgentKernelLoader.getKernel();
        return inst;
    }

    @Override
    public String getAgentDisplayName() {
       // Same decoded string as getPlatformName.
       return messages[5];
    }

    @Override
    public void initPointConfigurators(EntryPointConfigurator[] entryPointConfigurators, ExitPointConfigurator[] exitPointConfigurators, CacheMap<String, ExitPointConfigurator> jdbcUrlCache) {
        super.initPointConfigurators(entryPointConfigurators, exitPointConfigurators, jdbcUrlCache);
        // Runs after super has filled the array, so this JDBC monitor replaces whatever was set
        // for that slot; slots are indexed by enum ordinal.
        exitPointConfigurators[TransactionExitPointType.JDBC.ordinal()] = new JdbcTransactionMonitorService();
    }

    /**
     * A public, mutable static that applyControllerSettings increments while tracing is on. Once
     * nonzero, it makes later intervals negative and makes rollLogFiles toggle tracing.
     */
    public static int counter = 0;

    @Override
    public void applyControllerSettings(ControllerSettings controllerSettings) {
        // Read once before the possible increment below, so that increment only affects later
        // calls.
        int counterValue = counter;
        long interval;
        // The interval is positive only when enabled and the counter is zero. With an interval of
        // 60: enabled and counter 0 gives 60, enabled and counter 2 gives -60, and disabled gives
        // -60.
        if (controllerSettings.isEnabled()) {
            interval = controllerSettings.getInterval().getValue();
            if (counterValue != 0) {
                interval = -1L * controllerSettings.getInterval().getValue();
            }
        }
        else {
            interval = -1L * controllerSettings.getInterval().getValue();
        }
        // The signed value goes unchanged to the proxy's ConfigHandler.
        AgentProxyService.getInstance().getConfigHandler().setInterval(interval);

        if (AFastMethodInterceptor.tracingEnabled) {
            counter++;
        }
    }

    @Override
    public CallStackSampler3 createCallStackSampler(final Scheduler scheduler, final SnapshotContext snapshotContext, final AgentServices services, final boolean isMicTest) {
        // Returns the proxy's CallStackSnapshotPolicy; isMicTest is ignored.
        return new CallStackSnapshotPolicy(scheduler, snapshotContext, services);
    }

    @Override
    public void initSnapshotService(SnapshotService snapshotService) {
        // The snapshot service is kept in BtInfoCache's static state rather than on this kernel.
        BtInfoCache.setSnapshotService(snapshotService);
    }

    @Override
    public void notifyRequest(long requestStartTimestamp, long threadCpuTime, String appClassName) {
        AgentProxyService proxy = AgentProxyService.getInstance();
        // Requests are dropped without notice while no AgentProxyService instance exists.
        if (proxy != null) {
            proxy.getConfigHandler().notifyRequest(requestStartTimestamp, threadCpuTime, appClassName);
        }
    }

    @Override
    public void applyConfigResponse(AgentConfigResponse configResponse, Logger LOG) {
        try {
            // The LOG parameter shadows the static LOG, so this warning goes to the caller's
            // logger.
            getConfigHandler().applyConfigResponse(configResponse);

        } catch (InstanceNotFoundException e) {
            LOG.warn(messages[1], e);
        }
    }

    /**
     * Turns an absent proxy service into a checked exception, so every config hook below logs a
     * warning instead of failing. The handler itself comes from AgentProxyService's static
     * getConfigHandler.
     */
    private ConfigHandler getConfigHandler() throws InstanceNotFoundException {
        AgentProxyService proxy = AgentProxyService.getInstance();
        if (proxy != null) {
            return AgentProxyService.getConfigHandler();

        } else {
            throw new InstanceNotFoundException(messages[12]);
        }
    }

    @Override
    public void reloadConfig() {
        try {
            // Reload, reset, sync and flush below all follow the same pattern, each with its own
            // warning text.
            getConfigHandler().reloadConfig();

        } catch (InstanceNotFoundException e) {
            LOG.warn(messages[6], e);
        }
    }

    @Override
    public void resetConfig() {
        try {
            getConfigHandler().resetConfig();

        } catch (InstanceNotFoundException e) {
            LOG.warn(messages[10], e);
        }
    }

    /**
     * Ignored here; error configuration is turned into protobuf by the subclass's
     * buildErrorConfig.
     */
    @Override
    public void applyErrorConfiguration(final ErrorConfiguration config, final Logger log) {
    }

    @Override
    public ErrorSettings createRequestCounter(final RequestCounter.Type requestCounterType) {
        // The proxy's RequestCounterTracker is handed back under the ErrorSettings type.
        return new RequestCounterTracker(requestCounterType);
    }

    @Override
    public void syncConfig() {
        try {
            getConfigHandler().syncConfig();

        } catch (InstanceNotFoundException e) {
            LOG.warn(messages[11], e);
        }
    }

    @Override
    public void flushConfig() {
        try {
            getConfigHandler().flushConfig();

        } catch (InstanceNotFoundException e) {
            LOG.warn(messages[0], e);
        }
    }

    @Override
    public void configureAgentContext(final AgentContext context, final boolean isProxyTest) {
        // Enabled regardless of isProxyTest.
        context.setEnabled(true);
    }

    @Override
    public void applyExperimentalMode(final boolean isProxyTest) {
        // Sets a static flag shared by all users of TransactionMonitorService to false, whatever
        // argument is given.
        TransactionMonitorService.experimentalMode = false;
    }

    @Override
    public AgentLogger createAgentLogger(final String period, final String LOG) {
        return new SimpleAgentLogger();
    }

    @Override
    public void rollLogFiles(final File[] roll, final ControllerEventNotifier eventNotifier, final File executable,
                     final FileFilter logFiles) {
        // Both limits are 131072000, which is 125 × 1048576.
        int counterValue = counter,
            logLimit = 131072000,
            rollLimit = 131072000;

        // A new SimpleDateFormat is built on each call; instances of that class are not
        // thread-safe to share.
        final SimpleDateFormat formatter = new SimpleDateFormat(messages[8]);
        String msgDateTimePrefix = messages[9];
        // The rolled files are purged with a date prefix and formatter, while the directory
        // listing below is purged without them.
        eventNotifier.purgeFiles(roll, rollLimit, msgDateTimePrefix,
            formatter);

        // File.listFiles returns null when executable is not a directory or cannot be read.
        eventNotifier.purgeFiles(executable.listFiles(logFiles), logLimit, messages[7]);
        // Once the counter is nonzero, each roll flips tracingEnabled, which in turn decides
        // whether applyControllerSettings keeps counting.
        if (counterValue != 0) {
            AFastMethodInterceptor.tracingEnabled = !AFastMethodInterceptor.tracingEnabled;
        }
    }

    @Override
    public String getPlatformName() {
        return messages[5];
    }

    @Override
    public Settings createSettings(final AggregatorProvider aggregatorProvider) {
        // Both overloads wrap the aggregator provider in MetricSettings; the second also passes
        // the short metric frequency.
        return new MetricSettings(aggregatorProvider);
    }

    @Override
    public Settings createSettings(final AggregatorProvider aggregatorProvider, final long shortMetricFreq) {
        return new MetricSettings(aggregatorProvider, shortMetricFreq);
    }

    @Override
    public TransactionExitPointType getDbExitPointType() {
        return TransactionExitPointType.DB;
    }

    @Override
    public void attachTransactionContext(final CallStackSampler3 snapshotHandler, final TransactionContext2 threadLocalContext) {
        // Attaching is left to the sampler that createCallStackSampler returned.
        snapshotHandler.attach(threadLocalContext);
    }

    @Override
    public void applyApplicationConfiguration(final ApplicationConfiguration applicationConfiguration,
                   final TransactionMonitorService transactionMonitorService,
                   final Logger log) {

    }

    protected TransactionMatchPointConfig getMatchPointConfig(TransactionEntryPointType entryPointType) {
        // The cast throws ClassCastException if the demarcator for this entry type is not an
        // AbstractTransactionMonitorService.
        AbstractTransactionMonitorService t
            = (AbstractTransactionMonitorService) TransactionMonitorService.getEntryPointDemarcator(entryPointType);
        return t.getMatchPointConfig();
    }

    /**
     * Subclasses turn PHPAgentProtobufs and ConfigRequest2 messages into kernel state and back.
     */
    abstract public void applyConfigRequest(PHPAgentProtobufs.ConfigRequest request);

    abstract public void reportBtMetrics(TransactionContext2 threadLocalContext, PHPAgentProtobufs.BTMetrics btMetrics);

    abstract public PHPAgentProtobufs.ErrorConfig.Builder buildErrorConfig(ErrorConfiguration config);

    abstract public PHPAgentProtobufs.TransactionConfig getTransactionConfig();

    abstract public void applyRequest(ConfigRequest2 configRequest);

    abstract public void handleRequest(ConfigRequest2 request);

    abstract public PHPAgentProtobufs.ProcessCallGraphRequest buildCallGraphRequest();

    abstract public void flushPending();

    abstract public BackendCfg.BackendConfig buildBackendConfig(Map<String, List<BackendCfg.BackendRule>> bcRegisterRules);

    @Override
    public Thread getTransactionThread(TransactionContext2 transactionContext) {
        // No thread is tied to a transaction context here, and instrumentation is reported as off.
        return null;
    }

    @Override
    public boolean isInstrumentationEnabled() {
        return false;
    }

    @Override
    public String getOverrideName() {
        return null;
    }

    static public String formatErrorMessage(PHPAgentProtobufs.Error errorConfig, String msgLevel) {

        // Only ERROR, WARNING and NOTICE are mapped; any other threshold, or a missing one,
        // returns null. For example, msgLevel "X" with WARNING gives "X" + " " + messages[4].
        if (errorConfig.hasPhpErrorThreshold()) {
            switch (errorConfig.getPhpErrorThreshold()) {
                case ERROR: return msgLevel + SEPARATOR + messages[3];
                case WARNING: return msgLevel + SEPARATOR + messages[4];
                case NOTICE: return msgLevel + SEPARATOR + messages[2];
            }
        }
        return null;
    }

    abstract public String formatMessage(Object transactionContext, String host, String instanceName, Object[] watcherInfo, int severity);

    /**
     * Declared after the methods but filled during class initialization, before any method of this
     * class can run.
     */
    private static final String[] messages;
    static {
        messages = new String[13];
        messages[0] = xorToString(toXorChars(""));
        messages[1] = xorToString(toXorChars(""));
        messages[2] = xorToString(toXorChars(""));
        messages[3] = xorToString(toXorChars(""));
        messages[4] = xorToString(toXorChars(""));
        messages[5] = xorToString(toXorChars(""));
        messages[6] = xorToString(toXorChars(""));
        messages[7] = xorToString(toXorChars(""));
        messages[8] = xorToString(toXorChars(""));
        messages[9] = xorToString(toXorChars(""));
        messages[10] = xorToString(toXorChars(""));
        messages[11] = xorToString(toXorChars(""));
        messages[12] = xorToString(toXorChars(""));
        LOG = Logger.getLogger(xorToString(toXorChars("")));
    }

    // Decodes an XOR-masked string constant.
    private static String xorToString(char[] cs) {
        // Changes the given array in place and builds the string from it.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 17;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        // Only single-char input gets this extra XOR with 17. xorToString then XORs index 0 with
        // 93, so the net mask is 17 ^ 93 = 76; input of any other length passes through unchanged.
        if (cs.length == 1) {
            cs[0] ^= 17;
        }
        return cs;
    }
}
