package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceBootstrapInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ServiceConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ServiceBootstrapRegistry implements ServiceBootstrapInfo {
    private final Map<String, ServiceConfig> configs = new LinkedHashMap<String, ServiceConfig>();
    private final Set<String> enabledServices = new LinkedHashSet<String>();
    private final Set<String> disabledServices = new LinkedHashSet<String>();

    public synchronized void addEnabledService(String name, String className, Set<String> mandatoryDependencies,
                                               Set<String> optionalDependencies, Map<String, String> properties,
                                               String thirdPartyJar, String version, AgentEvent event) {
        configs.put(name, new ServiceConfigImpl(name, className, mandatoryDependencies, optionalDependencies,
                properties, thirdPartyJar, version, event, null));
        disabledServices.remove(name);
        enabledServices.add(name);
    }

    public synchronized void addDisabledService(String name, String className, Set<String> mandatoryDependencies,
                                                Set<String> optionalDependencies, Map<String, String> properties,
                                                String thirdPartyJar, String version, AgentEvent event) {
        configs.put(name, new ServiceConfigImpl(name, className, mandatoryDependencies, optionalDependencies,
                properties, thirdPartyJar, version, event, null));
        enabledServices.remove(name);
        disabledServices.add(name);
    }

    public synchronized ServiceConfig getServiceConfig(String serviceName) {
        return configs.get(serviceName);
    }

    public synchronized Collection<String> getServices() {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(enabledServices));
    }

    public synchronized Set<String> getServiceNames() {
        return new LinkedHashSet<String>(enabledServices);
    }

    public synchronized Set<String> getDisabledServiceNames() {
        return new LinkedHashSet<String>(disabledServices);
    }
}
