package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The JMS message that a listener or completion callback receives, as the request of the transaction it starts.
 */
public class JmsRequestContext extends JmsExitCallTracker {

    public JmsRequestContext initialize(Object message, Object target, String methodName, Logger log) {
        track(message, target, methodName, log);
        return this;
    }
}
