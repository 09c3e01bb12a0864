package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JMX settings shared by the agent's services (the MBean domain and object name pattern that it queries) and
 * the non-heap memory pools that class retransformation needs room in.
 */
public class JmxBeanRegistry {

    static final String DEFAULT_DOMAIN = "DefaultDomain";
    static final String DEFAULT_PATTERN = "*:*";
    static final double POOL_FULL_RATIO = 0.9;

    private static final JmxBeanRegistry INSTANCE = new JmxBeanRegistry();

    private final List<MemoryPoolMXBean> pools = new CopyOnWriteArrayList<MemoryPoolMXBean>();
    private volatile String domain = DEFAULT_DOMAIN;

    public static JmxBeanRegistry getInstance() {
        return INSTANCE;
    }

    public String getDefaultDomain() {
        return DEFAULT_DOMAIN;
    }

    public String getDefaultPattern() {
        return DEFAULT_PATTERN;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain unless the value is an object name pattern (it holds a ':').
     */
    public void update(String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        if (value.indexOf(':') < 0) {
            domain = value;
        }
    }

    public void addPool(MemoryPoolMXBean pool, AgentKernelSpi kernel) {
        if (pool != null && !pools.contains(pool)) {
            pools.add(pool);
        }
    }

    /**
     * False when a registered pool is nearly full, so that retransforming classes could exhaust it.
     */
    public boolean isPermGenAvailable() {
        for (MemoryPoolMXBean pool : pools) {
            MemoryUsage usage = pool.getUsage();
            if (usage != null && usage.getMax() > 0 && usage.getUsed() >= usage.getMax() * POOL_FULL_RATIO) {
                return false;
            }
        }
        return true;
    }
}
