/*
 * Carries the install, runtime, logs and node directories and drives agent startup in start. start
 * builds the config manager from those directories, installs a log scrubber from ConfigStore,
 * prints a banner and creates instance info and an optional debugger. It then hands the service
 * list to an AppAgentKernel lifecycle manager. Services are started first, the config manager is
 * initialized with the lifecycle manager next, and only then are services told that all have
 * started. Failures from config creation and service start are wrapped in AgentKernelException,
 * while debugger failures are only logged.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.debug.IAgentCommunicator;
import com.fenvetra.ee.agent.AgentLogSettings;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManagerFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigStore;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.configuration.ConfigurationException;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.AgentDebugLogger;
import com.fenvetra.ee.agent.debug.api.AgentCommunicator;
import com.fenvetra.ee.agent.debug.api.AgentDebugger;
import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;
import com.fenvetra.ee.util.InstanceInfo;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Set;

public class AppAgentKernel2 implements IAgentKernel {
    private static final Logger LOGGER;
    private static final AgentLogger agentLogger;
    private static final String[] strings;
    /**
     * This initializer runs before the static block at the bottom, since static initializers run
     * in textual order; it relies only on the static helper methods, not on LOGGER.
     */
    public static final String agentDirName = decodeString(encodeChars(""));
    /**
     * Set once in the static block by comparing this class's name with a fixed string; printBanner
     * picks its message from it.
     */
    public static final boolean isStandalone;
    /**
     * Stays null unless setInstrumentation is called; start never sets it.
     */
    private Instrumentation instrumentation;
    private String installDir;

    /**
     * Passed to ConfigManagerFactory in start, so setLogsDir must be called before start, or the
     * factory receives null.
     */
    private String logsDir;
    private String agentName;
    /**
     * Built in the constructor from installDir and agentDirName, and later handed to the lifecycle
     * manager.
     */
    private String configPath;
    private String agentRuntimeDir;
    private String nodeDirName;
    /**
     * Null until start reaches the lifecycle step, so getLifeCycleManager returns null before then
     * or after an earlier failure in start.
     */
    private AppAgentKernel lifeCycleManager;
    private IConfigManager configManager;
    private AgentDebugger agentDebugger = null;
    /**
     * Either injected through setInlineAgentCommunicator or created lazily by
     * getInlineAgentCommunicator.
     */
    private IAgentCommunicator inlineAgentCommunicator = null;
    private InstanceInfo instanceInfo;

    private final ResolverSettings resolver;
    private String agentArgs;

    public AppAgentKernel2(String installDir, String agentRuntimeDir, String nodeDirName, String agentName, ResolverSettings resolver, String agentArgs) {
        this.installDir = installDir;
        this.agentRuntimeDir = agentRuntimeDir;
        this.nodeDirName = nodeDirName;
        this.agentName = agentName;
        this.configPath = this.installDir + File.separator + agentDirName;

        this.resolver = resolver;
        this.agentArgs = agentArgs;
    }

    public void start() throws AgentKernelException {
        LOGGER.info(strings[1] + AgentKernelLoader.getKernel()
                .getVersion() + strings[0] + TimeFormatter.format(TimeUtil.currentTime()) + strings[6]);
        AgentConfiguration.setLogger(agentLogger);

        try {
            // Depends on logsDir and on the global AgentConfiguration properties; the logger is
            // set on AgentConfiguration just above, before this call.
            this.configManager = ConfigManagerFactory.create(this.installDir, this.agentRuntimeDir, this.logsDir, this.agentName, AgentConfiguration.getConfigProperties(), this.resolver, this.agentArgs);
        } catch (ConfigurationException e) {
            throw new AgentKernelException(strings[5], e);
        }

        // The scrubber uses whatever scrubbers the config store holds once the config manager
        // exists, and it is installed into the agent logger's settings before the banner and later
        // log lines.
        Set scrubbers = ConfigStore.getInstance().getScrubbers();
        com.fenvetra.ee.agent.util.scrub.Scrubber scrubber = new com.fenvetra.ee.agent.util.scrub.Scrubber(scrubbers, agentLogger);
        AgentLogSettings.setScrubber(agentLogger, scrubber);

        printBanner();

        // instanceInfo must exist before the lifecycle manager is constructed below, because that
        // constructor receives it.
        initInstanceInfo();

        initDebugger();

        this.lifeCycleManager = new AppAgentKernel(this, this.instanceInfo, this.configPath, this.configManager.getServiceBootstapInfo());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[4]);
        }

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(strings[7] + this.configManager.getServiceBootstapInfo()
                        .getServices() + "");
            }

            this.lifeCycleManager.startServices(this.configManager.getServiceBootstapInfo()
                    .getServices());
            // Runs after startServices and before notifyAllServicesStarted; an AgentStartException
            // from any of these three calls ends start.
            this.configManager.initialize(this.lifeCycleManager);
            this.lifeCycleManager.notifyAllServicesStarted();
        } catch (AgentStartException e) {
            throw new AgentKernelException(strings[3], e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(strings[2]);
        }
    }

    /**
     * Loads a debugger only when the system property names a class; the class is instantiated
     * reflectively and given this kernel. Any Throwable, including class-loading errors, is logged
     * and swallowed, so start continues without a debugger.
     */
    private void initDebugger() {
        try {
            String className = PropertyUtil.getSystemProperty(strings[13]);
            if ((className != null)) {
                AgentDebugEventSender.initLogger(new AgentDebugLogger());
                this.agentDebugger = (AgentDebugger) ReflectionHelper.instantiate(ReflectionHelper.loadClass(className));
                this.agentDebugger.init(this);
                LOGGER.info(strings[11]);
            } else {
                LOGGER.info(strings[12]);
            }
        } catch (Throwable t) {
            LOGGER.error(strings[14], t);
        }
    }

    @Override
    public void setInlineAgentCommunicator(IAgentCommunicator inlineAgentCommunicator) {
        this.inlineAgentCommunicator = inlineAgentCommunicator;
    }

    private void printBanner() {
        // The chosen banner goes both to the log and to standard output.
        if (isStandalone) {
            LOGGER.info(strings[9]);
            System.out.println(strings[9]);
        } else {
            LOGGER.info(strings[8]);
            System.out.println(strings[8]);
        }
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return this.instrumentation;
    }

    public LifeCycleManager getLifeCycleManager() {
        return this.lifeCycleManager;
    }

    public IConfigManager getConfigManager() {
        return this.configManager;
    }

    public String getInstallDir() {
        return this.installDir;
    }

    public String getLogsDir() {
        return this.logsDir;
    }

    public void setLogsDir(String logsDir) {
        this.logsDir = logsDir;
    }

    public String getAgentRuntimeDir() {
        return this.agentRuntimeDir;
    }

    public String getNodeDirName() {
        return this.nodeDirName;
    }

    public void setNodeDirName(String nodeDirName) {
        this.nodeDirName = nodeDirName;
    }

    public IAgentCommunicator getInlineAgentCommunicator() {
        // Created on first use when nothing was injected; an injected communicator is returned
        // unchanged.
        if (this.inlineAgentCommunicator == null) {
            LOGGER.info(strings[10]);

            this.inlineAgentCommunicator = ((IAgentCommunicator) ClassInfoUtil.instantiateAs(
                    ClassInfoUtil.toClass(AppAgentKernel2.class), AgentCommunicator.class));
        }

        return this.inlineAgentCommunicator;
    }

    public String getAgentName() {
        return this.agentName;
    }

    public void setAgentArgs(String args) {
    }


    private void initInstanceInfo() {
        // Built from this object's class and reports through the shared agentLogger.
        this.instanceInfo = new InstanceInfo(ClassInfoUtil.toClass(this), agentLogger);
    }

    /**
     * Only a one-character input gets this extra XOR with 0x4C; empty or longer inputs pass
     * through unchanged to decodeString.
     */
    private static char[] encodeChars(String x) {
        char[] chars = x.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x4C);
        }
        return chars;
    }

    /**
     * XORs each char in place with a repeating five-value key, indexed by position modulo 5, and
     * returns the interned string; the array passed in is modified.
     */
    private static String decodeString(char[] chars) {
        int count = chars.length;
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (chars[i] ^ (new int[]{102, 95, 66, 21, 76})[(i % 5)]);
        }
        return new String(chars).intern();
    }

    static {
        // strings, LOGGER and agentLogger are assigned here; agentLogger wraps LOGGER, so both
        // write through the same log4j logger.
        strings = new String[]{decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars(""))};
        LOGGER = Logger.getLogger(decodeString(encodeChars("")));
        agentLogger = new LoggerAdapter(LOGGER);
        isStandalone = ClassInfoUtil.getClassName(AppAgentKernel2.class).equals(decodeString(encodeChars("")));
    }
}
