package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;

import javax.management.ObjectName;

/**
 * The JMX service as other services look it up: it collects the JVM's metrics and registers the agent's MBeans.
 */
public interface JMXService extends AgentService {

    JmxCollectorHook getStatusProvider();

    void registerMBean(Object mbean, ObjectName name);
}
