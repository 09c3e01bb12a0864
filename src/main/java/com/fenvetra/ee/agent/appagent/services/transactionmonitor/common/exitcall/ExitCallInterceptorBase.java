package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

/**
 * Base of the resolution steps that work on the exit call information of a
 * configuration response.
 */
public abstract class ExitCallInterceptorBase extends ResolutionInterceptorBase {
    protected ExitCallInterceptorBase(ExitCallRegistry registry) {
        super(registry);
    }
}
