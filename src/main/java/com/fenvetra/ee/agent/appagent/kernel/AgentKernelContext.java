/*
 * Gives agent services one object through which to reach the kernel, the JVM Instrumentation, a
 * ServiceLocator, the scheduler and the metric and event sinks. Most getters forward to the
 * IAgentKernel passed at construction, and many are aliases that return the same kernel or the
 * same directory. The two sinks are the only mutable state. They stay null until a setter runs, so
 * they must be set before they are read.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.instrument.Instrumentation;
import java.util.HashMap;
import java.util.Map;

public class AgentKernelContext implements AgentKernelSpi
{
    /**
     * Instrumentation.
     */
    private final Instrumentation instrumentation;

    private final ServiceLocator serviceLocator;

    private final IAgentKernel kernel;

    /**
     * setMetricSink and setAgentContext both write this field, and getMetricSink and
     * getAgentContext both read it, so the two pairs are interchangeable.
     */
    private com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext metricSink;
    private com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher eventSink;
    /**
     * Captured once in the constructor. getScheduler returns this stored value, while
     * getServiceEnvironment asks AgentConfiguration again on every call.
     */
    private final Scheduler configuration;

    /**
     * Creates the kernel context.
     *
     * @param loaderContext
     *            Service Locator.
     */
    public AgentKernelContext(	final ServiceLocator loaderContext,
                                final Instrumentation instrumentation	, IAgentKernel kernel )
    {
        this.serviceLocator = loaderContext;
        this.instrumentation = instrumentation;
        this.kernel = kernel;
        this.configuration = AgentConfiguration.getScheduler();
    }

    public Instrumentation getInstrumentation() { return instrumentation; }



    /**
     * The lookup goes straight to the locator given at construction; this class adds no caching or
     * type check.
     */
    public AgentService getService(Class clazz) {
        return serviceLocator.getService( clazz );
    }

    public String getInstallDir() {
        return kernel.getInstallDir();
    }

    public String getAgentRuntimeDir() {
        return kernel.getAgentRuntimeDir();
    }

    public String getNodeDirName() {
        return kernel.getNodeDirName();
    }

    public IKernel getKernel() {
        return kernel;
    }

    public AgentContext getMetricSink() {
        return metricSink;
    }

    public void setMetricSink(AgentContext metricSink) {
        this.metricSink = metricSink;
    }

    public void setAgentContext(AgentContext agentContext) {
        this.metricSink = agentContext;
    }

    public void setEventSink(com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher eventSink) {
        this.eventSink = eventSink;
    }

    public com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher getEventSink() {
        return eventSink;
    }

    public Scheduler getScheduler() {
        return configuration;
    }

    public IConfigurationChannel getIConfigChannel() {
        // Resolved through the kernel's config manager on every call instead of being stored here.
        return kernel.getConfigManager().getIConfigChannel();
    }

    public AgentContext getAgentContext() {
        return metricSink;
    }

    public IKernel getConfiguration() {
        return kernel;
    }

    public IKernel getAgent() {
        return kernel;
    }

    /**
     * Ignores the kernel field and returns the AgentKernel singleton, which need not be the same
     * object that getKernel returns.
     */
    public AgentKernel getAgentKernel() {
        return AgentKernel.getInstance();
    }

    public IKernel getServiceManager() {
        return kernel;
    }

    public IKernel getConfigServices() {
        return kernel;
    }

    public IKernel getRuntimeContext() {
        return kernel;
    }

    public IKernel getAgentConfiguration() {
        return kernel;
    }

    public IKernel getCleanupSource() {
        return kernel;
    }

    public Map<String, String> getCleanupSettings() {
        // Builds a new map on each call from the System properties that have string keys and
        // values, so changing the map does not change System properties. If a property is removed
        // between listing and reading it, its entry is stored with a null value, which HashMap
        // accepts.
        Map<String, String> settings = new HashMap<String, String>();
        for (String name : System.getProperties().stringPropertyNames()) {
            settings.put(name, System.getProperty(name));
        }
        return settings;
    }

    public Map<String, String> getEnvironment() {
        // Returns the map from System.getenv, which is read-only, so callers cannot put into it.
        return System.getenv();
    }

    public Scheduler getServiceEnvironment() {
        return AgentConfiguration.getScheduler();
    }

    public String getAgentHome() {
        return kernel.getInstallDir();
    }

    public String getAgentName() {
        return kernel.getAgentName();
    }

    public String getRuntimeDirectory() {
        return kernel.getAgentRuntimeDir();
    }

    public String getRootDirectory() {
        return kernel.getAgentRuntimeDir();
    }

    public String getInstanceName() {
        return kernel.getNodeDirName();
    }

    public Instrumentation getJvmInfo() {
        return instrumentation;
    }

    public ChannelManager getCommonServices() {
        // Resolved through the kernel's life cycle manager on every call; getEvents, getServices
        // and getAgentServices all go through this method.
        return kernel.getLifeCycleManager().getChannelManager();
    }

    public ChannelManager getEvents() {
        return getCommonServices();
    }

    public ChannelManager getServices() {
        return getCommonServices();
    }

    public AgentServices getAgentServices() {
        return getCommonServices().getAgentServices();
    }

    public InstrumentationContext getInstrumentationContext() {
        // The cast throws ClassCastException if the locator returns some other type for this key;
        // a null result passes through unchanged.
        return (InstrumentationContext) getService(InstrumentationContext.class);
    }
}
