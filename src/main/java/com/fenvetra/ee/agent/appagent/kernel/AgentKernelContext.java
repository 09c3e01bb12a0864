package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceLocator;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceReference;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.Scheduler;

import java.lang.instrument.Instrumentation;

public class AgentKernelContext implements AgentKernelSpi
{
    /**
     * Instrumentation.
     */
    private final Instrumentation instrumentation;

    private final ServiceLocator serviceLocator;

    private final IAgentKernel kernel;

    private com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext metricSink;
    private com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher eventSink;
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



    public ServiceReference getService(Class clazz) {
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

    public void setEventSink(com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher eventSink) {
        this.eventSink = eventSink;
    }

    public com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher getEventSink() {
        return eventSink;
    }

    public Scheduler getScheduler() {
        return configuration;
    }
}
