package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.commonservices.AgentServices;

import java.lang.instrument.Instrumentation;

public interface AgentKernelSpi extends ServiceContext {
    IKernel getAgentConfiguration();

    IKernel getConfigServices();

    IKernel getRuntimeContext();

    AgentServices getAgentServices();

    ChannelManager getCommonServices();

    ChannelManager getEvents();

    ChannelManager getServices();

    InstrumentationContext getInstrumentationContext();

    Instrumentation getInstrumentation();

    Instrumentation getJvmInfo();

    String getInstanceName();

    String getRootDirectory();

    String getInstallDir();

    String getAgentRuntimeDir();

    String getNodeDirName();
}
