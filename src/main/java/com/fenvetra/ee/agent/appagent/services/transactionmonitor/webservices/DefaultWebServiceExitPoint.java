/*
 * Default web service exit point: it builds call details only when the intercepted method has an
 * invoked object, and wraps those details in a WebServiceTransactionInterceptor as the exit call.
 * The parent WebServiceExitPoint calls createDetails when it creates the call state and
 * createExitCallFor when it creates the exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;

public class DefaultWebServiceExitPoint extends WebServiceExitPoint {
    private static final String NAME;
    private static final String DESCRIPTION;

    @Override
    protected WebServiceCallInfo createDetails(
            final MethodExecutionEnvironment env
    ) {
        final Object invoked = env.getInvokedObject();

        // With no invoked object, null is returned, leaving the call state's call info null, so
        // the parent's recordSnapshotCall records nothing.
        if (invoked == null) {
            return null;
        }

        return new WebServiceRequestInfo(env);
    }

    @Override
    protected ExitCall createExitCallFor(
            final MethodExecutionEnvironment args,
            final WebServiceCallInfo details
    ) {
        return new WebServiceTransactionInterceptor(args, details);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    static {
        final char[] decodedchars = "".toCharArray();
        final int c = decodedchars.length;
        for (int i = 0; c > i; i++) {
            decodedchars[i] = (char) (decodedchars[i] ^ (i % 5 == 0 ? 60 : i % 5 == 1 ? 60 : i % 5 == 2 ? 8 : i % 5 == 3 ? 39 : '?'));
        }
        DESCRIPTION = new String(decodedchars).intern();
    }

    static {
        final char[] decodedchars = "".toCharArray();
        final int c = decodedchars.length;
        for (int i = 0; c > i; i++) {
            decodedchars[i] = (char) (decodedchars[i] ^ (i % 5 == 0 ? 60 : i % 5 == 1 ? 60 : i % 5 == 2 ? 8 : i % 5 == 3 ? 39 : '?'));
        }
        NAME = new String(decodedchars).intern();
    }

}
