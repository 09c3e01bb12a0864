package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Keeps track of the registration of the Scala rules on an instrumentation context and reports it once they
 * are in place.
 */
class ControllerEventNotifier {

    private final Logger log;
    private final InstrumentationContext context;
    private long startTime;

    ControllerEventNotifier(Logger log, InstrumentationContext context) {
        this.log = log;
        this.context = context;
    }

    void init() {
        startTime = System.currentTimeMillis();
    }

    void report(Logger logger) {
        Logger target = logger != null ? logger : log;
        if (target.isInfoEnabled()) {
            target.info("Scala and Akka rules registered on " + context + " in "
                    + (System.currentTimeMillis() - startTime) + " ms");
        }
    }
}
