package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;

public interface MBeanListener {
    void handle(AgentEvent event);
}
