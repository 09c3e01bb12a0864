package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryObjectMonitor;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Counts the live instances of the configured classes every poll interval, at most {@code limit} classes.
 */
public class InstanceCountHelper implements Runnable {

    private static final Logger LOG = Logger.getLogger(InstanceCountHelper.class.getName());
    static final int REPORT_INTERVAL_MILLIS = 15 * 60 * 1000;

    public static volatile boolean disabled;
    public static int counter;

    public int defaultLimit = 20;
    public int pollInterval = 60;

    private final IConfigurationChannel configChannel;
    private final Scheduler scheduler;
    private final AgentServices services;
    private final Set<String> configuredClasses = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Set<String> filterClasses = Collections.synchronizedSet(new LinkedHashSet<String>());
    private volatile Map<String, Long> counts = Collections.emptyMap();
    private volatile int limit = defaultLimit;
    private InstanceCounter instanceCounter;
    private boolean counterCreated;
    private ScheduledTask task;

    public InstanceCountHelper(IConfigurationChannel configChannel, Scheduler scheduler, MemoryObjectMonitor registry,
            AgentServices services) {
        this.configChannel = configChannel;
        this.scheduler = scheduler;
        this.services = services;
    }

    public static void reportMessage(AgentServices services, String message) {
        if (services != null && services.shouldSend(EventType.MEMORY, REPORT_INTERVAL_MILLIS)) {
            services.send(EventType.MEMORY, message);
        }
    }

    public synchronized void start() {
        if (task == null) {
            task = scheduler.scheduleWithFixedDelay(this, pollInterval, pollInterval, AgentTimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    public void run() {
        refreshCounts();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void addClassFilter(String value) {
        if (value == null) {
            return;
        }
        for (String className : value.split(",")) {
            if (className.trim().length() > 0) {
                filterClasses.add(className.trim());
            }
        }
    }

    public void applyConfigurations(InstanceTrackerConfiguration[] configurations) {
        synchronized (configuredClasses) {
            configuredClasses.clear();
            for (InstanceTrackerConfiguration configuration : configurations) {
                if (configuration.isEnabled() && configuration.getClassName() != null) {
                    configuredClasses.add(configuration.getClassName());
                }
            }
        }
    }

    public void refreshCounts() {
        if (disabled || !configChannel.isInitializedAndAgentEnabled()) {
            return;
        }
        Set<String> classes = new LinkedHashSet<String>();
        synchronized (configuredClasses) {
            classes.addAll(configuredClasses);
        }
        synchronized (filterClasses) {
            classes.addAll(filterClasses);
        }
        if (classes.isEmpty()) {
            return;
        }
        while (classes.size() > limit) {
            classes.remove(classes.iterator().next());
        }
        InstanceCounter instances = getCounter();
        if (instances == null) {
            return;
        }
        try {
            counts = instances.countInstances(classes);
            reportMessage(services, "Instance counts: " + counts);
        } catch (Exception e) {
            LOG.warn("Could not count instances", e);
        }
    }

    public void resetCounts() {
        counts = Collections.emptyMap();
    }

    private synchronized InstanceCounter getCounter() {
        if (!counterCreated) {
            counterCreated = true;
            instanceCounter = InstanceCounterFactory.createCounter(new LoggerAdapter(LOG), services);
        }
        return instanceCounter;
    }
}
