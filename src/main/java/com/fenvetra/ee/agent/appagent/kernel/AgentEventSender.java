package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernelSpi;
import com.fenvetra.ee.agent.appagent.kernel.spi.ChannelManager;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.util.org.apache.log4j.Logger;

public class AgentEventSender implements Runnable {
    private static final Logger logger = Logger.getLogger(AgentEventSender.class.getName());

    private final AgentEventData eventData;
    private final AgentKernelSpi kernel;
    private final EventContext eventContext;

    public AgentEventSender(AgentEventData eventData, AgentKernelSpi kernel, EventContext eventContext) {
        this.eventData = eventData;
        this.kernel = kernel;
        this.eventContext = eventContext;
    }

    public void send() {
        if (eventContext != null) {
            eventContext.submit(this, 0L, AgentTimeUnit.MILLISECONDS);
        } else {
            run();
        }
    }

    public void run() {
        try {
            ChannelManager channel = kernel == null ? null : kernel.getCommonServices();
            if (channel != null) {
                channel.publish(eventData);
            } else if (logger.isDebugEnabled()) {
                logger.debug("No event channel for " + eventData);
            }
        } catch (Throwable t) {
            logger.warn("Cannot send agent event", t);
        }
    }
}
