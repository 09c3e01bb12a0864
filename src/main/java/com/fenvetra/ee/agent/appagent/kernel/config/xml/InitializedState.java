package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.util.org.apache.log4j.Logger;

class InitializedState implements RegistrationState.State {
    private static final Logger logger = Logger.getLogger(InitializedState.class.getName());

    public void enter(RegistrationState context) {
        context.cancelRetries();
        logger.info("Agent registration complete");
    }

    @Override
    public String toString() {
        return "initialized";
    }
}
