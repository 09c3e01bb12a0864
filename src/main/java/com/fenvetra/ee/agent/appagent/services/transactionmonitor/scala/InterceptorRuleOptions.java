package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorMatcher;

/**
 * A transformation rule whose classes and methods come from the match point definition bound with it, and
 * which carries the option flags it was made with.
 */
public class InterceptorRuleOptions extends InterceptorMatcher {

    private final int options;

    public InterceptorRuleOptions(int options) {
        this.options = options;
    }
}
