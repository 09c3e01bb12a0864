package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

/**
 * The periodic task of a JMX component: applies the properties handed to it, if any, then collects the metrics.
 */
class ConfigReloadTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(ConfigReloadTask.class.getName());

    private final JmxService service;
    private final JmxHandler handler;
    private final String name;
    private Map<String, String> pendingConfig;

    ConfigReloadTask(JmxService service, JmxHandler handler, String name, Map<String, String> pendingConfig) {
        this.service = service;
        this.handler = handler;
        this.name = name;
        this.pendingConfig = pendingConfig;
    }

    public void run() {
        try {
            if (pendingConfig != null) {
                handler.applyConfig(pendingConfig);
                pendingConfig = null;
            }
            if (Config.jmxEnabled) {
                handler.collectMetrics();
            }
        } catch (Throwable t) {
            LOG.warn("JMX collection " + name + " of " + service.getName() + " failed", t);
        }
    }
}
