package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigResponse;
import com.fenvetra.ee.agent.appagent.kernel.spi.ConfigDataListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPoint;
import com.fenvetra.ee.agent.util.LongKeyMap;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.rest.controller.request.ConfigRequest2;
import com.fenvetra.ee.rest.controller.request.InfoPointGathererConfigs;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Keeps the configuration that the controller sent for the proxy and turns it into the versioned
 * configuration responses that the agents ask for.
 */
public class ConfigHandler implements ConfigDataListener {
    private static final Logger logger = Logger.getLogger(ConfigHandler.class.getName());
    private static final AtomicReference<ProxyConfig> configReference =
            new AtomicReference<ProxyConfig>(new ProxyConfig(0L, null, null));

    private final AtomicLong versions = new AtomicLong();
    private volatile long interval;
    private volatile long lastSyncTime;
    private volatile long lastModificationTimestamp = -1L;
    private volatile boolean forceFullRefresh;
    private volatile boolean memoryMonitoringEnabled;
    private volatile ErrorConfiguration errorConfiguration;
    private volatile Collection<BackendDiscoveryConfig> backendDiscoveryConfigs;
    private volatile LongKeyMap<InfoPoint> infoPoints;

    public static AtomicReference getConfigReference() {
        return configReference;
    }

    public byte[] getConfig(PHPAgentProtobufs.ConfigRequest request) {
        ProxyAgentBase.getInstance().applyConfigRequest(request);
        ProxyConfig config = configReference.get();
        if (config.getResponse() == null) {
            config = syncConfig();
        }
        if (request.hasLastConfigVersion() && request.getLastConfigVersion() == config.getVersion()) {
            return PHPAgentProtobufs.ConfigResponse.newBuilder()
                    .setConfigVersion(config.getVersion())
                    .setEnabled(config.getResponse().getEnabled())
                    .build().toByteArray();
        }
        return config.getResponse().toByteArray();
    }

    public void setInterval(long interval) {
        if (this.interval != interval) {
            this.interval = interval;
            flushConfig();
        }
    }

    public void setMemoryMonitoringEnabled(boolean enabled) {
        memoryMonitoringEnabled = enabled;
        flushConfig();
    }

    public void notifyRequest(long requestStartTimestamp, long threadCpuTime, String appClassName) {
        long period = interval;
        if (period > 0 && requestStartTimestamp - lastSyncTime >= period) {
            if (logger.isDebugEnabled()) {
                logger.debug("Refreshing the agent configuration for a request of " + appClassName);
            }
            syncConfig();
        }
    }

    public void applyConfigResponse(AgentConfigResponse configResponse) {
        flushConfig();
    }

    @Override
    public void applyTimestamps(ConfigRequest2 configRequest) {
        if (forceFullRefresh || configRequest.isForceFullRefresh()) {
            configRequest.setLastModificationTimestamp(-1L);
            forceFullRefresh = false;
            return;
        }
        configRequest.setLastModificationTimestamp(lastModificationTimestamp);
    }

    @Override
    public void loadConfiguration(ConfigRequest2 configRequest) {
        ProxyAgentBase agent = ProxyAgentBase.getInstance();
        agent.applyRequest(configRequest);
        ApplicationConfiguration appConfig = configRequest.getApplicationConfiguration();
        if (appConfig == null) {
            return;
        }
        lastModificationTimestamp = appConfig.getLastModificationTimestamp();
        errorConfiguration = configRequest.getErrorConfiguration();
        backendDiscoveryConfigs = configRequest.getBackendDiscoveryConfigs();
        InfoPointGathererConfigs infoPointConfigs = configRequest.getInfoPointGathererConfigs();
        if (infoPointConfigs != null) {
            infoPoints = buildInfoPoints(infoPointConfigs.getInfoPointGathererConfigs());
        }
        agent.handleRequest(configRequest);
        syncConfig();
    }

    public void reloadConfig() {
        forceFullRefresh = true;
        flushConfig();
    }

    public void resetConfig() {
        lastModificationTimestamp = -1L;
        errorConfiguration = null;
        backendDiscoveryConfigs = null;
        infoPoints = null;
        flushConfig();
    }

    public ProxyConfig syncConfig() {
        ProxyAgentBase agent = ProxyAgentBase.getInstance();
        long version = versions.incrementAndGet();
        PHPAgentProtobufs.ConfigResponse.Builder response = PHPAgentProtobufs.ConfigResponse.newBuilder()
                .setConfigVersion(version)
                .setEnabled(interval >= 0)
                .setControllerInterval(Math.abs(interval))
                .setMemoryMonitoringEnabled(memoryMonitoringEnabled)
                .setTxConfig(agent.getTransactionConfig());
        ErrorConfiguration errors = errorConfiguration;
        if (errors != null) {
            response.setErrorConfig(agent.buildErrorConfig(errors));
        }
        Collection<BackendDiscoveryConfig> backends = backendDiscoveryConfigs;
        if (backends != null) {
            response.setBackendConfig(BackendDiscoveryMapper.buildConfig(backends));
        }
        ProxyConfig config = new ProxyConfig(version, response.build(), infoPoints);
        configReference.set(config);
        lastSyncTime = System.currentTimeMillis();
        return config;
    }

    private static LongKeyMap<InfoPoint> buildInfoPoints(Collection<InfoPointGathererConfig> configs) {
        LongKeyMap<InfoPoint> points = new LongKeyMap<InfoPoint>(500, "proxy", "info-points");
        if (configs != null) {
            for (InfoPointGathererConfig config : configs) {
                if (config.isEnabled()) {
                    points.put(config.getId(), new InfoPoint(config.getName(), config.getName()));
                }
            }
        }
        return points;
    }

    public void flushConfig() {
        ProxyConfig current = configReference.get();
        configReference.set(new ProxyConfig(current.getVersion(), null, current.getInfoPoints()));
    }
}
