package com.fenvetra.ee.agent.appagent.kernel.spi;

import java.lang.instrument.Instrumentation;

public interface IKernel {
    IConfigManager getConfigManager();

    LifeCycleManager getLifeCycleManager();

    Instrumentation getInstrumentation();

    String getInstallDir();

    String getLogsDir();
}
