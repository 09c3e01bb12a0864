package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.HotspotInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastMethodInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.HotspotInterceptorDelegatorImpl;
import com.fenvetra.ee.agent.appagent.kernel.selfservice.SelfServiceIdentity;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelException;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.KernelService;
import com.fenvetra.ee.agent.resolver.NodeNameProvider;
import com.fenvetra.ee.agent.resolver.ResolverSettings;
import com.fenvetra.ee.controller.api.constants.AgentType;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.jar.JarFile;

public class JavaAgent {

    public static final String CONFIG_DIR = "conf";

    public static final String NODE_PROPERTY = "fenvetra.agent.nodeName";
    public static final String SELF_SERVICE_PROPERTY = "fenvetra.agent.selfService";
    public static final String FAST_DIRECT_PROPERTY = "fenvetra.agent.fastDirect";
    public static final String INTERFACE_INSTRUMENTATION_PROPERTY = "fenvetra.agent.instrumentInterfaces";
    public static final String SKIP_BOOTSTRAP_PROPERTY = "fenvetra.agent.skipBootstrapLoaders";
    public static final String GATED_CONFIG_FETCH_PROPERTY = "fenvetra.agent.gateInitialConfigFetch";

    public static volatile boolean agentFlag;

    private static volatile JavaAgent instance;
    private static volatile Instrumentation instrumentation;
    private static volatile boolean ready;

    private String agentHomeDir;
    private AgentType agentType;
    private IAgentKernel kernel;
    private NodeNameProvider selfServiceIdentity;

    public static void premain(String agentArgs, Instrumentation inst) {
        if (JavaAgent.class.getClassLoader() != null && appendToBootstrapSearch(inst)) {
            AgentEntryPoint.init(inst, JavaAgent.class);
            try {
                Class.forName(JavaAgent.class.getName(), true, null)
                        .getMethod("premain", String.class, Instrumentation.class).invoke(null, agentArgs, inst);
            } catch (Exception e) {
                System.err.println("Agent failed to start from the boot class path: " + e);
            }
            return;
        }
        AgentEntryPoint.init(inst, JavaAgent.class);
        JavaAgent agent = new JavaAgent();
        try {
            agent.initialize(AgentEntryPoint.getAgentInstallDirectory(), inst, new DefaultKernelProvider(agentArgs), AgentType.APP_AGENT);
        } catch (Throwable t) {
            System.err.println("Agent failed to start: " + t);
            t.printStackTrace(System.err);
        }
    }

    private static boolean appendToBootstrapSearch(Instrumentation inst) {
        try {
            File jar = new File(JavaAgent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!jar.isFile()) {
                return false;
            }
            inst.appendToBootstrapClassLoaderSearch(new JarFile(jar));
            return true;
        } catch (Exception e) {
            System.err.println("Cannot add the agent jar to the boot class path: " + e);
            return false;
        }
    }

    public void initialize(String homeDir, Instrumentation inst, DefaultKernelProvider kernelProvider, AgentType type)
            throws AgentKernelException {
        instance = this;
        instrumentation = inst;
        this.agentHomeDir = homeDir;
        this.agentType = type;

        if (Boolean.getBoolean(SELF_SERVICE_PROPERTY)) {
            SelfServiceIdentity identity = new SelfServiceIdentity();
            identity.applyDefaults();
            this.selfServiceIdentity = identity;
        }

        BaseMethodInterceptorDelegatorBoot.registerDelegator(new FastMethodInterceptorDelegatorImpl());
        HotspotInterceptorDelegatorBoot.registerDelegator(new HotspotInterceptorDelegatorImpl());

        ServiceInterceptor bootstrap = new ServiceInterceptor();
        ResolverSettings resolverSettings = ResolverSettings.fromSystemProperties();
        AppAgentBootstrap.initialize(bootstrap, homeDir, resolverSettings, System.getProperty("java.io.tmpdir"));

        String nodeName = System.getProperty(NODE_PROPERTY, bootstrap.hostName);
        this.kernel = kernelProvider.createKernel(homeDir, bootstrap.runtimeDir, nodeName, resolverSettings, inst);
        this.kernel.start();
        AgentKernel.getInstance().markStarted();
        Runtime.getRuntime().addShutdownHook(new ShutdownWaiter(kernel.getLifeCycleManager()));
        new CrashDetectorInitializer(this, kernel).schedule();

        if (selfServiceIdentity != null) {
            ((SelfServiceIdentity) selfServiceIdentity).start();
        }
        agentFlag = true;
        ready = true;
    }

    public static JavaAgent getInstance() {
        return instance;
    }

    public static JavaAgent getAgent() {
        return instance;
    }

    public IAgentKernel getKernel() {
        return kernel;
    }

    public IAgentKernel getAgentKernel() {
        return kernel;
    }

    public IAgentKernel getServiceManager() {
        return kernel;
    }

    public IAgentKernel getServices() {
        return kernel;
    }

    public IAgentKernel getAgentContext() {
        return kernel;
    }

    public AgentType getAgentType() {
        return agentType;
    }

    public String getAgentInfo() {
        KernelService kernelService = AgentKernelLoader.getKernel();
        return kernelService.getDescription() + " " + kernelService.getVersion() + " (" + kernel.getAgentName() + ")";
    }

    public String getAgentHomeDir() {
        return agentHomeDir;
    }

    public String getDumpDirectory() {
        return kernel.getLogsDir();
    }

    public String getOutputDirectory() {
        return kernel.getLogsDir();
    }

    public NodeNameProvider getSelfServiceIdentity() {
        return selfServiceIdentity;
    }

    public synchronized void release(String nodeName) {
        if (selfServiceIdentity != null) {
            selfServiceIdentity.setPrimaryName(nodeName);
            selfServiceIdentity.tryResolve();
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isStandalone() {
        return AppAgentKernel2.isStandalone;
    }

    public static boolean isInstrumentationAvailable() {
        return instrumentation != null;
    }

    public static boolean isReflectiveCpuSupported() {
        try {
            Class<?> beanClass = ManagementFactory.getOperatingSystemMXBean().getClass();
            beanClass.getMethod("getProcessCpuTime");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isCpuTimeScaled() {
        String vendor = System.getProperty("java.vm.vendor", "");
        return vendor.toUpperCase().contains("IBM");
    }

    public static boolean isFastDirectEnabled() {
        return Boolean.getBoolean(FAST_DIRECT_PROPERTY);
    }

    public static boolean isInterfaceInstrumentationEnabled() {
        return Boolean.getBoolean(INTERFACE_INSTRUMENTATION_PROPERTY);
    }

    public static boolean shouldSkipBootstrap() {
        return Boolean.getBoolean(SKIP_BOOTSTRAP_PROPERTY);
    }

    public static boolean isInitialConfigFetchGated() {
        return Boolean.getBoolean(GATED_CONFIG_FETCH_PROPERTY);
    }
}
