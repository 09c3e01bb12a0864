package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.matchrule.AbstractAgentService;

/**
 * Base of the JMX service implementations.
 */
public abstract class AbstractJmxService extends AbstractAgentService implements JMXService, ServiceController {

    public abstract String getName();
}
