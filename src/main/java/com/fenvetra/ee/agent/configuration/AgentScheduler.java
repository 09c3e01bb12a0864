package com.fenvetra.ee.agent.configuration;

import com.fenvetra.ee.agent.appagent.kernel.AgentRuntimeSettings;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;

public class AgentScheduler {
    private static final AgentScheduler instance = new AgentScheduler();

    private volatile boolean suspended;

    public static AgentScheduler getInstance() {
        return instance;
    }

    public ScheduledTask schedule(final Runnable task, long initialDelay, long period, AgentTimeUnit unit) {
        return AgentConfiguration.getScheduler().scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (!suspended) {
                    task.run();
                }
            }
        }, initialDelay, period, unit);
    }

    public void suspend() {
        suspended = true;
    }

    public void resume() {
        suspended = false;
    }

    public AgentRuntimeSettings getSettings() {
        return AgentRuntimeSettings.getInstance();
    }
}
