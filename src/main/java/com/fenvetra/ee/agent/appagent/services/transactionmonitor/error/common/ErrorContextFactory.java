package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HttpStatusErrorDetector;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.Clock;
import com.fenvetra.ee.util.javaspecific.JavaAtomicLong;
import com.fenvetra.ee.util.spi.IAtomicLong;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Creates the update clock that each http error context of the error processor keeps.
 */
class ErrorContextFactory {
    private final Logger log;

    ErrorContextFactory(ErrorEventProcessor processor, Logger log, AgentServices agentServices, Scheduler scheduler,
                        HttpStatusErrorDetector statusDetector) {
        this.log = log;
    }

    IAtomicLong createContext() {
        if (this.log.isTraceEnabled()) {
            this.log.trace("Creating http error context");
        }
        return new JavaAtomicLong(Clock.now());
    }
}
