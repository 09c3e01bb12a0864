package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BootstrapStatistics;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * The statistics of the instrumentation service, which logs the methods modified in each class when detail
 * collection is on.
 */
public class BCIEngineInfoProvider extends BootstrapStatistics {

    private final InstrumentationContext service;
    private final Logger logger;

    public BCIEngineInfoProvider(InstrumentationContext service, Logger logger) {
        this.service = service;
        this.logger = logger;
    }

    @Override
    public void defineModifiedClassAndMethods(String className, ModifiedMethods methods) {
        super.defineModifiedClassAndMethods(className, methods);
        if (isDetailCollection() && logger.isDebugEnabled()) {
            logger.debug(service.getClass().getSimpleName() + " modified " + className + ' ' + methods);
        }
    }
}
