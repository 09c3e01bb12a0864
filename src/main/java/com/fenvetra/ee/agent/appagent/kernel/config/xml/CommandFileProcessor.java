package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelHolder;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigChangeListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.RequestFactory;
import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.rest.RestConfigException;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.util.logging.AgentLogger;
import com.fenvetra.ee.util.spi.ControllerContext;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class CommandFileProcessor implements Runnable, com.fenvetra.ee.agent.commonservices.ConfigChangeListener {
    private static final Logger logger = Logger.getLogger(CommandFileProcessor.class.getName());
    private static final AgentLogger logAdapter = new LoggerAdapter(logger);

    private final AppAgentConfigManager manager;
    private final LifeCycleManager lifeCycleManager;
    private volatile boolean attached;

    CommandFileProcessor(AppAgentConfigManager manager, LifeCycleManager lifeCycleManager) {
        this.manager = manager;
        this.lifeCycleManager = lifeCycleManager;
    }

    public void run() {
        try {
            checkConfigFiles();
            AgentConfiguration channel = manager.configChannel;
            if (!attached && lifeCycleManager != null) {
                attached = true;
                channel.attachConfigurationSource(lifeCycleManager);
            }
            if (channel.isInitializedAndAgentEnabled()) {
                fetchConfiguration(channel);
            }
        } catch (Throwable t) {
            logger.warn("Configuration poll failed", t);
        }
    }

    public void onConfigChange(String name, String value) {
        try {
            manager.setPollInterval(Integer.parseInt(value.trim()));
        } catch (RuntimeException e) {
            logger.warn("Ignoring poll interval " + value + " of " + name);
        }
    }

    @SuppressWarnings("unchecked")
    private void checkConfigFiles() {
        Map<String, List<ConfigChangeListener>> listeners = AppAgentConfigManager.listenersOf(manager);
        Map<String, Long> timestamps = AppAgentConfigManager.timestampsOf(manager);
        List<String> keys;
        synchronized (manager) {
            keys = new ArrayList<String>(listeners.keySet());
        }
        for (String key : keys) {
            long current = new File(key).lastModified();
            Long previous = timestamps.get(key);
            if (previous != null && previous.longValue() == current) {
                continue;
            }
            timestamps.put(key, Long.valueOf(current));
            for (ConfigChangeListener listener : new ArrayList<ConfigChangeListener>(listeners.get(key))) {
                if (current == 0L) {
                    listener.reset(key);
                } else {
                    listener.onFileChanged(key, previous == null ? 0L : previous.longValue(), current);
                }
            }
        }
    }

    private void fetchConfiguration(AgentConfiguration channel) throws RestConfigException {
        List<ConfigDataListener> listeners;
        synchronized (channel) {
            listeners = new ArrayList<ConfigDataListener>(channel.getListeners().values());
        }
        if (listeners.isEmpty()) {
            return;
        }
        RequestFactory factory = AgentKernelHolder.getKernel();
        ConfigRequest2 request = factory.createConfigRequest(channel.getControllerHost(), channel.getControllerPort(),
                channel.getMachineID(), logAdapter);
        for (ConfigDataListener listener : listeners) {
            listener.applyTimestamps(request);
        }
        ControllerContext context = request.send();
        if (context == null || context.isFailed() || context.isTimeout()) {
            logger.warn("Configuration request to " + channel.getControllerHost() + ":" + channel.getControllerPort() + " failed");
            return;
        }
        ConfigRequest2 reply = factory.parseConfigResponse(context, logAdapter);
        if (reply == null) {
            return;
        }
        channel.incrementFullConfigRequestsCount();
        ConfigUpdateHandler.getInstance().applyConfig(reply);
        for (ConfigDataListener listener : listeners) {
            listener.loadConfiguration(reply);
        }
    }
}
