package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.AgentContext;
import com.fenvetra.ee.agent.SystemInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.crashdetect.CrashReporter;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

class CrashDetectorInitializer implements Runnable {
    private static final Logger logger = Logger.getLogger(CrashDetectorInitializer.class.getName());

    final JavaAgent agentBootstrap;
    final IAgentKernel agentHost;

    CrashDetectorInitializer(JavaAgent agentBootstrap, IAgentKernel agentHost) {
        this.agentBootstrap = agentBootstrap;
        this.agentHost = agentHost;
    }

    static Logger getLogger(CrashDetectorInitializer initializer) {
        return logger;
    }

    void schedule() {
        AgentConfiguration.getScheduler().scheduleOnce(this, 0L, AgentTimeUnit.MILLISECONDS);
    }

    public void run() {
        try {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            List<String> arguments = runtime.getInputArguments();
            CrashReporter reporter = new CrashReporter(ProcessHandle.current().pid(), agentHost.getAgentRuntimeDir(),
                    System.getProperty("user.dir"), arguments.toArray(new String[0]), SystemInfo.getSystemProperties(),
                    AgentContext.getInstance().getResolverInfo(), 0L, new LoggerAdapter(logger));
            reporter.reportCrash(new CrashListener(this));
        } catch (Throwable t) {
            logger.warn("Crash detection failed", t);
        }
    }
}
