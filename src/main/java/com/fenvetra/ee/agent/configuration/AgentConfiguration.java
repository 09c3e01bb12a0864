package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.services.jmxservice.CpuSink;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.scheduler.SchedulerBase;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.logging.NamedLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.Properties;
import java.util.concurrent.Callable;

public class AgentConfiguration implements Scheduler {
    public static final int DEFAULT_SCHEDULER_THREADS = 2;

    private static final AgentConfiguration instance = new AgentConfiguration();

    private static volatile AgentLogger logger = new NamedLogger(AgentConfiguration.class.getName());
    private static volatile Scheduler scheduler;
    private static volatile Scheduler fastScheduler;
    private static volatile Scheduler workerExecutor;
    private static volatile Scheduler dispatcherExecutor;
    private static volatile Scheduler eventExecutor;
    private static volatile IntervalBound minIntervalBound;
    private static volatile IntervalBound retryIntervalBound;

    public static AgentConfiguration getInstance() {
        return instance;
    }

    public static void setLogger(AgentLogger agentLogger) {
        if (agentLogger != null) {
            logger = agentLogger;
        }
    }

    public static Properties getConfigProperties() {
        Properties properties = new Properties();
        properties.putAll(System.getProperties());
        return properties;
    }

    public static synchronized void configure(int threads, AgentLogger log) {
        setLogger(log);
        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = SchedulerBase.create("agent-scheduler", Math.max(1, threads), logger);
    }

    public static synchronized Scheduler getScheduler() {
        if (scheduler == null) {
            scheduler = SchedulerBase.create("agent-scheduler", DEFAULT_SCHEDULER_THREADS, logger);
        }
        return scheduler;
    }

    public static synchronized Scheduler getFastScheduler() {
        if (fastScheduler == null) {
            fastScheduler = SchedulerBase.create("agent-fast-scheduler", 1, logger);
        }
        return fastScheduler;
    }

    public static synchronized void initExecutors(int dispatchers, int workers, AgentLogger log) {
        setLogger(log);
        if (dispatcherExecutor != null) {
            dispatcherExecutor.shutdown();
        }
        if (workerExecutor != null) {
            workerExecutor.shutdown();
        }
        dispatcherExecutor = SchedulerBase.create("agent-dispatcher", Math.max(1, dispatchers), logger);
        workerExecutor = SchedulerBase.create("agent-worker", Math.max(1, workers), logger);
    }

    public static synchronized Scheduler getDispatcherExecutor() {
        if (dispatcherExecutor == null) {
            dispatcherExecutor = SchedulerBase.create("agent-dispatcher", 1, logger);
        }
        return dispatcherExecutor;
    }

    public static synchronized Scheduler getWorkerExecutor() {
        if (workerExecutor == null) {
            workerExecutor = SchedulerBase.create("agent-worker", 1, logger);
        }
        return workerExecutor;
    }

    public static synchronized void configureExecutor(int threadCount, AgentLogger log) {
        setLogger(log);
        if (eventExecutor == null) {
            eventExecutor = SchedulerBase.create("agent-event-executor", Math.max(1, threadCount), logger);
        }
    }

    public static synchronized EventContext getEventContext() {
        return eventExecutor != null ? eventExecutor : getScheduler();
    }

    public static synchronized void shutdownExecutor() {
        if (eventExecutor != null) {
            eventExecutor.shutdown();
            eventExecutor = null;
        }
    }

    public static EventContext getServices() {
        return getEventContext();
    }

    public static Scheduler getSnapshotManagerConfig() {
        return getScheduler();
    }

    public static Scheduler getSnapshotSenderConfig() {
        return getWorkerExecutor();
    }

    public static EventContext getDefaultCollectionConfig() {
        return getScheduler();
    }

    public static EventContext getDeepDiveCollectionConfig() {
        return getFastScheduler();
    }

    public static EventContext getCallGraphConfig() {
        return getScheduler();
    }

    public static void setLogWriter(CpuSink writer) {
    }

    public static void setMinIntervalBound(int intervalSeconds, int queueSize, BoundsPolicy policy, Runnable action,
                                           AgentLogger log) {
        minIntervalBound = new IntervalBound(intervalSeconds, queueSize, policy, action);
        log.debug("Minimum interval bound set: " + minIntervalBound);
    }

    public static void setRetryIntervalBound(int intervalSeconds, int queueSize, BoundsPolicy policy, Runnable action,
                                             AgentLogger log) {
        retryIntervalBound = new IntervalBound(intervalSeconds, queueSize, policy, action);
        log.debug("Retry interval bound set: " + retryIntervalBound);
    }

    static synchronized void reset() {
        for (Scheduler s : new Scheduler[]{scheduler, fastScheduler, workerExecutor, dispatcherExecutor, eventExecutor}) {
            if (s != null) {
                s.shutdown();
            }
        }
        scheduler = null;
        fastScheduler = null;
        workerExecutor = null;
        dispatcherExecutor = null;
        eventExecutor = null;
        minIntervalBound = null;
        retryIntervalBound = null;
    }

    public void refresh() {
        getScheduler().purge();
    }

    public ScheduledTask schedule(Runnable task) {
        return getScheduler().schedule(task);
    }

    public ScheduledTask schedule(Runnable task, long delay, AgentTimeUnit unit) {
        return getScheduler().schedule(task, delay, unit);
    }

    public ScheduledTask schedule(Callable<?> task, long delay, AgentTimeUnit unit) {
        return getScheduler().schedule(task, delay, unit);
    }

    public ScheduledTask schedule(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return getScheduler().schedule(task, initialDelay, period, unit);
    }

    public ScheduledTask submit(Runnable task, long delay, AgentTimeUnit unit) {
        return getScheduler().submit(task, delay, unit);
    }

    public ScheduledTask scheduleOnce(Runnable task, long delay, AgentTimeUnit unit) {
        return getScheduler().scheduleOnce(task, delay, unit);
    }

    public ScheduledTask scheduleRepeating(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return getScheduler().scheduleRepeating(task, initialDelay, period, unit);
    }

    public ScheduledTask schedulePeriodic(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return getScheduler().schedulePeriodic(task, initialDelay, period, unit);
    }

    public ScheduledTask schedulePeriodically(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return getScheduler().schedulePeriodically(task, initialDelay, period, unit);
    }

    public ScheduledTask scheduleAtFixedRate(Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return getScheduler().scheduleAtFixedRate(task, initialDelay, period, unit);
    }

    public ScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, AgentTimeUnit unit) {
        return getScheduler().scheduleWithFixedDelay(task, initialDelay, delay, unit);
    }

    public boolean remove(Runnable task) {
        return getScheduler().remove(task);
    }

    public boolean cancel(Runnable task) {
        return getScheduler().cancel(task);
    }

    public void purge() {
        getScheduler().purge();
    }

    public void shutdown() {
        reset();
    }

    private static final class IntervalBound {
        private final int intervalSeconds;
        private final int queueSize;
        private final BoundsPolicy policy;
        private final Runnable action;

        IntervalBound(int intervalSeconds, int queueSize, BoundsPolicy policy, Runnable action) {
            this.intervalSeconds = intervalSeconds;
            this.queueSize = queueSize;
            this.policy = policy;
            this.action = action;
        }

        @Override
        public String toString() {
            return intervalSeconds + "s, queue " + queueSize + ", " + policy + (action == null ? "" : ", with action");
        }
    }
}
