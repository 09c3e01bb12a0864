package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.JmxCollectorHook;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXService;
import com.fenvetra.util.org.apache.log4j.Logger;

public class JmxCollectorHookProvider {

    public static JmxCollectorHook getHook(Logger logger) {
        JavaAgent agent = JavaAgent.getInstance();
        IAgentKernel kernel = agent == null ? null : agent.getKernel();
        if (kernel == null || kernel.getLifeCycleManager() == null) {
            return null;
        }
        for (AgentService service : kernel.getLifeCycleManager().getServices().values()) {
            if (service instanceof JMXService) {
                JmxCollectorHook hook = ((JMXService) service).getStatusProvider();
                if (hook != null) {
                    return hook;
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("No JMX service provides memory statistics");
        }
        return null;
    }
}
