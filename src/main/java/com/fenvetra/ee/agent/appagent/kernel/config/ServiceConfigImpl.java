package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceInfo;
import com.fenvetra.ee.agent.commonservices.ClockService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServiceConfigImpl implements ServiceConfig, ServiceInfo, ConfigData {
    public static final String TRANSACTION_LIMIT_PROPERTY = "transaction-limit";
    public static final int DEFAULT_TRANSACTION_LIMIT = 50;
    public static final String ENABLED_PROPERTY = "enabled";
    public static final String THRESHOLD_ENABLED_PROPERTY = "exit-call-threshold-enabled";
    public static final String EXIT_CALL_THRESHOLD_PROPERTY = "exit-call-threshold-ms";
    public static final String MIN_DURATION_THRESHOLD_PROPERTY = "min-duration-threshold-ms";
    public static final String SNAPSHOT_THRESHOLD_PROPERTY = "snapshot-threshold-ms";
    public static final long DEFAULT_THRESHOLD_MILLIS = 10L;

    private final String name;
    private final String className;
    private final Set<String> mandatoryDependencies;
    private final Set<String> optionalDependencies;
    private final Map<String, String> properties;
    private final String thirdPartyJar;
    private final String version;
    private final AgentEvent event;
    private final String agentJar;

    public ServiceConfigImpl(String name, String className, Set<String> mandatoryDependencies,
                             Set<String> optionalDependencies, Map<String, String> properties, String thirdPartyJar,
                             String version, AgentEvent event, String agentJar) {
        this.name = name;
        this.className = className;
        this.mandatoryDependencies = mandatoryDependencies == null ? new HashSet<String>() : mandatoryDependencies;
        this.optionalDependencies = optionalDependencies == null ? new HashSet<String>() : optionalDependencies;
        this.properties = properties == null ? new HashMap<String, String>() : properties;
        this.thirdPartyJar = thirdPartyJar;
        this.version = version;
        this.event = event;
        this.agentJar = agentJar;
    }

    public ConfigData getDefinition() {
        return this;
    }

    public ConfigData getConfigData() {
        return this;
    }

    public String getJarPath() {
        return agentJar;
    }

    public String getClassName() {
        return className;
    }

    public String getThirdPartyJar() {
        return thirdPartyJar;
    }

    public String getAgentJar() {
        return agentJar;
    }

    public Set<String> getMandatoryDependencies() {
        return mandatoryDependencies;
    }

    public Set<String> getOptionalDependencies() {
        return optionalDependencies;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public Map<String, String> getRawProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public AgentEvent getEvent() {
        return event;
    }

    public AgentEvent getXmlConfig() {
        return event;
    }

    public AgentEvent getAgentXmlConfig() {
        return event;
    }

    public List<String> getInterceptorList() {
        return null;
    }

    public int getTransactionLimit() {
        return (int) longProperty(TRANSACTION_LIMIT_PROPERTY, DEFAULT_TRANSACTION_LIMIT);
    }

    public AgentEvent getConfig() {
        return event;
    }

    public boolean isEnabled() {
        String value = properties.get(ENABLED_PROPERTY);
        return value == null || Boolean.parseBoolean(value.trim());
    }

    public boolean isThresholdEnabled() {
        String value = properties.get(THRESHOLD_ENABLED_PROPERTY);
        return value == null || Boolean.parseBoolean(value.trim());
    }

    public long getExitCallThreshold() {
        return longProperty(EXIT_CALL_THRESHOLD_PROPERTY, DEFAULT_THRESHOLD_MILLIS);
    }

    public long getMinDurationThreshold() {
        return longProperty(MIN_DURATION_THRESHOLD_PROPERTY, DEFAULT_THRESHOLD_MILLIS);
    }

    public long getSnapshotThreshold() {
        return longProperty(SNAPSHOT_THRESHOLD_PROPERTY, DEFAULT_THRESHOLD_MILLIS);
    }

    public ClockService getSkewHandler() {
        IConfigManager configManager = AgentKernel.getInstance().getConfigManager();
        IConfigurationChannel channel = configManager == null ? null : configManager.getIConfigChannel();
        return channel == null ? null : channel.getSkewHandler();
    }

    private long longProperty(String name, long defaultValue) {
        String value = properties.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        return name + "(" + className + ")";
    }
}
