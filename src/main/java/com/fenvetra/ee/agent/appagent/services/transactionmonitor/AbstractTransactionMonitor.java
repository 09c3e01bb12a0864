package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.commonservices.ServiceManager;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.TaskExecutor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks for deadlocked threads at each check and reports each deadlock once, with the lock
 * each thread waits for and the thread that holds it.
 */
public abstract class AbstractTransactionMonitor extends TransactionMonitor {
    protected static final long defaultConfig = 60 * 1000L;
    protected static boolean stateFlag;
    protected final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private volatile int maxThreads = Integer.MAX_VALUE;

    protected AbstractTransactionMonitor(ServiceManager serviceManager, TaskExecutor executor,
                                         IConfigurationChannel configChannel, AgentLogger logger) {
        super(serviceManager, executor, configChannel, logger);
        checkIntervalMillis = defaultConfig;
    }

    protected abstract long[] findDeadlockedThreadIds();

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads > 0 ? maxThreads : Integer.MAX_VALUE;
    }

    public void run() {
        try {
            long[] ids = findDeadlockedThreadIds();
            if (ids == null || ids.length == 0) {
                return;
            }
            Arrays.sort(ids);
            Map<String, String> details = new LinkedHashMap<String, String>();
            for (ThreadInfo info : threadMXBean.getThreadInfo(ids)) {
                if (details.size() >= maxThreads) {
                    break;
                }
                if (info != null) {
                    details.put(info.getThreadName() + "[" + info.getThreadId() + "]",
                            info.getLockName() + " held by " + info.getLockOwnerName());
                }
            }
            String key = "deadlock" + Arrays.toString(ids);
            logger.warn("Deadlocked threads detected: " + details);
            AgentServices services = serviceManager == null ? null : serviceManager.getAgentServices();
            if (services != null && services.shouldReport(key)) {
                services.report(key, "Deadlocked threads detected", details);
            }
        } catch (Throwable t) {
            logger.error("Deadlock check failed", t);
        }
    }
}
