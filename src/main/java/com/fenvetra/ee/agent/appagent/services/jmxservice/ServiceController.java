package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * The JMX service as registered among the kernel's components: gives access to its main component.
 */
public interface ServiceController {

    JmxHandler getMainComponent();
}
