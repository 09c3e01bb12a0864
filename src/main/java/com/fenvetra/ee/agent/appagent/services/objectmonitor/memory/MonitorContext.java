package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The collection tracking session: its settings, and the switch to the reduced capture limits once it has run
 * for {@link #MODE_CHANGE_MINUTES} minutes.
 */
public class MonitorContext {

    private static final Logger LOG = Logger.getLogger(MonitorContext.class.getName());
    static final long MODE_CHANGE_MINUTES = 10L;

    public static volatile boolean enabled;
    public static volatile boolean disabled;
    public static volatile int maxDepth = 10;
    public static volatile int maxFrames = 20;

    private final Map<String, String> settings = new ConcurrentHashMap<String, String>();
    private volatile ScheduledTask modeChange;

    public synchronized void start() {
        enabled = true;
        if (modeChange == null) {
            modeChange = AgentConfiguration.getScheduler().schedule(new ModeChangeTask(this, this), MODE_CHANGE_MINUTES,
                    AgentTimeUnit.MINUTES);
        }
    }

    public synchronized void stop() {
        enabled = false;
        if (modeChange != null) {
            modeChange.cancel(false);
            modeChange = null;
        }
    }

    public void apply(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
    }

    static Logger getLogger(MonitorContext context) {
        return LOG;
    }
}
