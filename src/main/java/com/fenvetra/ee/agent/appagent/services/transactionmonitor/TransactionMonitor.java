package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.ServiceManager;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.TaskExecutor;

/**
 * A monitor that the instrumentation service creates for the agent: it runs its check
 * periodically on the agent's scheduler and reports what it finds through the event services.
 */
public abstract class TransactionMonitor implements Runnable {
    protected final ServiceManager serviceManager;
    protected final TaskExecutor context;
    protected final IConfigurationChannel configChannel;
    protected final AgentLogger logger;
    protected volatile long checkIntervalMillis;
    private ScheduledTask task;

    protected TransactionMonitor(ServiceManager serviceManager, TaskExecutor context,
                                 IConfigurationChannel configChannel, AgentLogger logger) {
        this.serviceManager = serviceManager;
        this.context = context;
        this.configChannel = configChannel;
        this.logger = logger;
    }

    public void configure(long checkIntervalMillis) {
        this.checkIntervalMillis = checkIntervalMillis;
        initialize(context);
    }

    public synchronized void initialize(TaskExecutor executor) {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        if (checkIntervalMillis > 0 && executor instanceof Scheduler) {
            task = ((Scheduler) executor).scheduleRepeating(this, checkIntervalMillis, checkIntervalMillis,
                    AgentTimeUnit.MILLISECONDS);
        }
    }
}
