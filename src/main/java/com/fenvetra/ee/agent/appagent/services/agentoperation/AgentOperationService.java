package com.fenvetra.ee.agent.appagent.services.agentoperation;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentStopException;
import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.ConfigData;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxInvocationInterceptor;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.JmxOperationHandler;
import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.JmxAttributeUpdater;
import com.fenvetra.matchrule.AbstractAgentService;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The agent operation service: runs the JMX actions of runbooks while the agent is enabled.
 */
public class AgentOperationService extends AbstractAgentService {

    private static final Logger LOG = Logger.getLogger(AgentOperationService.class.getName());

    private ServiceContext serviceContext;
    private volatile JmxOperationHandler jmxHandler;
    private volatile boolean disabled;

    public String getName() {
        return "AgentOperationService";
    }

    public void setServiceContext(ServiceContext context) {
        this.serviceContext = context;
    }

    public void configure(ConfigData config) throws AgentConfigException {
    }

    public void start() throws AgentStartException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        jmxHandler = new JmxAttributeUpdater(new JmxInvocationInterceptor(
                loader != null ? loader : AgentOperationService.class.getClassLoader()));
        LOG.info("Agent operation service started");
    }

    public void allServicesStarted() {
    }

    public void stop() throws AgentStopException {
        jmxHandler = null;
    }

    public void hotDisable() {
        disabled = true;
    }

    public void hotEnable() {
        disabled = false;
    }
}
