package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;

/**
 * Installs the engine's own rules when all services have started and transforms the classes they apply to.
 */
public class ClassInstrumentationBootstrap extends PendingMBeanRegistration {

    public ClassInstrumentationBootstrap(InstrumentationContext engine) {
        super(engine);
    }

    @Override
    public void registerRules() {
        super.registerRules();
    }

    @Override
    public void transformClasses() {
        super.transformClasses();
    }
}
