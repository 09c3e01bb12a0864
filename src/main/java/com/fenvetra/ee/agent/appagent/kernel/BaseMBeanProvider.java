package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.util.org.apache.log4j.Logger;

public abstract class BaseMBeanProvider extends AbstractMBean {
    protected BaseMBeanProvider(Logger logger) {
        super(logger);
    }
}
