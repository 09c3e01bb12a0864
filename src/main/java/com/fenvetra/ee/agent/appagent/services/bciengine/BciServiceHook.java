package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Lets a service know when the engine's own interceptors see the platform start: attaching installs their
 * rules with the instrumentation service.
 */
public class BciServiceHook {

    public void attach(InstrumentationContext instrumentationContext) {
        new PendingMBeanRegistration(instrumentationContext).registerRules();
    }
}
