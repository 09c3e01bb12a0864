package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.AgentContext;
import com.fenvetra.ee.agent.SystemInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.crashdetect.CrashReporter;
import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;
import com.fenvetra.ee.agent.resolver.ResolverInfo;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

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
            String dir = agentHost.getAgentRuntimeDir();
            String workingDir = System.getProperty("user.dir");
            ResolverInfo info = AgentContext.getInstance().getResolverInfo();
            AgentLogger log = new LoggerAdapter(logger);
            CrashListener sink = new CrashListener(this);
            if (info == null || info.getNodeName() == null) {
                return;
            }
            JVMProcessPersistenceFile previous = JVMProcessPersistenceFile.load(dir, info.getNodeName(), log);
            if (previous != null) {
                try {
                    new CrashReporter(previous.getProcessId(), dir, workingDir, runtime.getInputArguments().toArray(new String[0]),
                            null, info, previous.getStartTime(), log).reportCrash(sink);
                } catch (Throwable t) {
                    logger.warn("Crash report failed", t);
                }
            }
            JVMProcessPersistenceFile.save(dir, info.getApplicationName(), info.getTierName(), info.getNodeName(),
                    ProcessHandle.current().pid(), runtime.getStartTime(), workingDir, sink, SystemInfo.getSystemProperties(), log);
        } catch (Throwable t) {
            logger.warn("Crash detection failed", t);
        }
    }
}
