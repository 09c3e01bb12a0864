package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Load listener of the bindings that have no other: it traces the loads and refuses none.
 */
public class DefaultInvocationListener implements JdbcConfigHolder {

    private static final Logger logger = Logger.getLogger(DefaultInvocationListener.class);

    public void markLoading(String className, ClassLoader loader, InterceptorBinding binding) {
        if (logger.isTraceEnabled()) {
            logger.trace(className + " loading for " + binding);
        }
    }

    public void beginLoad(String className, ClassLoader loader, InterceptorBinding binding) {
        if (logger.isTraceEnabled()) {
            logger.trace(className + " loaded for " + binding);
        }
    }
}
