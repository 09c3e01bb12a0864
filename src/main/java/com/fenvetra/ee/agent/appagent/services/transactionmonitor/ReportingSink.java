package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where the transaction monitor service reports: it takes the agent's configuration, the
 * instrumentation it works with and the service properties set for it, by service and name.
 */
public abstract class ReportingSink {
    private final Map<String, String> properties = new ConcurrentHashMap<String, String>();
    protected volatile ConfigData config;
    protected volatile IConfigManager configManager;
    protected volatile InstrumentationContext instrumentationContext;
    private volatile boolean experimental;

    public void configure(ConfigData config, IConfigManager configManager) {
        this.config = config;
        this.configManager = configManager;
    }

    public void setConfig(ConfigData config) {
        this.config = config;
    }

    public void instrument(InstrumentationContext instrumentationContext, boolean experimental) {
        this.instrumentationContext = instrumentationContext;
        this.experimental = experimental;
    }

    public void setProperty(String serviceName, String name, String value) {
        String key = serviceName + "/" + name;
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }
}
