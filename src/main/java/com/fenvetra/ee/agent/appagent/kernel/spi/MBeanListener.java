package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.AgentEvent;

/**
 * Told of the agent XML configuration element it registered for; a listener implements either {@link #handle}
 * or {@link #reload}.
 */
public interface MBeanListener {
    default void handle(AgentEvent event) {
        reload(event);
    }

    default void reload(AgentEvent event) {
    }
}
