package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Base of the matchers and conditions that instrumentation rules are made of; each evaluation can be traced.
 */
public abstract class Expression {

    private static final Logger logger = Logger.getLogger(Expression.class);

    public static volatile boolean flag;

    protected String describe() {
        return getClass().getSimpleName();
    }

    protected void recordResult(boolean result, Expression expression, String target) {
        if (logger.isTraceEnabled()) {
            logger.trace(expression.describe() + ' ' + expression + " on " + target + ": " + result);
        }
    }
}
