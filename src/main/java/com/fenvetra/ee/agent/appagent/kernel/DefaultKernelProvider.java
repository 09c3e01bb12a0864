package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.resolver.ResolverSettings;

import java.io.File;
import java.lang.instrument.Instrumentation;

public class DefaultKernelProvider {
    public static final String LOGS_DIR_NAME = "logs";

    private final String agentArgs;

    public DefaultKernelProvider() {
        this(null);
    }

    public DefaultKernelProvider(String agentArgs) {
        this.agentArgs = agentArgs;
    }

    public AppAgentKernel2 createKernel(String installDir, String runtimeDir, String nodeName,
                                        ResolverSettings resolverSettings, Instrumentation instrumentation) {
        AppAgentKernel2 kernel = new AppAgentKernel2(installDir, runtimeDir, ServiceInterceptor.nodeDirName,
                nodeName, resolverSettings, agentArgs);
        kernel.setInstrumentation(instrumentation);
        File logsDir = new File(runtimeDir, LOGS_DIR_NAME);
        if (!logsDir.exists()) {
            logsDir.mkdirs();
        }
        kernel.setLogsDir(logsDir.getAbsolutePath());
        return kernel;
    }
}
