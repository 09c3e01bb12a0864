package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;

/**
 * Result of an EUM method rule that hands the EUM value of the current request to the page object the rule
 * names, through the header method of the rule.
 */
public class EumHeaderInjectInterceptor implements InterceptorDelegate {

    public void apply(EumMethodRule rule, Object target) {
        rule.applyValue(target, null);
    }
}
