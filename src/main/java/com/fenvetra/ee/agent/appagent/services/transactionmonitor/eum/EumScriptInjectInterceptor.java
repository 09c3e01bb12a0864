package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

/**
 * Result of an EUM method rule that hands the EUM header script, followed by the EUM value of the current
 * request, to the page object the rule names; it does so once per request.
 */
public class EumScriptInjectInterceptor extends EumHeaderInjectInterceptor {

    @Override
    public void apply(EumMethodRule rule, Object target) {
        EumRequestState state = TransactionMonitor.getInstance().getEumRequestState();
        if (!state.isContextInitialized()) {
            rule.applyFormatted(target, null);
        } else if (state.isInjectionEnabled() && !state.isHeaderInjected() && !state.isHeaderSkipped()) {
            rule.applyFormatted(target, state.getHeader());
        }
    }
}
