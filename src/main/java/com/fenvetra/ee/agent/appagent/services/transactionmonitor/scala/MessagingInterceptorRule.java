package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;

/**
 * Takes the correlation that an outgoing Akka message carried and makes it the incoming correlation of the
 * thread that receives the message.
 */
public class MessagingInterceptorRule extends AbstractBciInterceptor {

    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();

    public static boolean isCorrelationEnabled() {
        return TransactionMonitorService.isTrackCorrelation();
    }

    @Override
    public Object onMethodBegin(Object invokedObject, String className, String methodName, Object[] params,
                                int transformationId) {
        if (params == null || params.length == 0 || params[0] == null || !isCorrelationEnabled()) {
            return null;
        }
        String correlation = ExitCallCorrelator.getCorrelation(params[0]);
        if (correlation != null) {
            ExitCallCorrelator.setIncomingCorrelation(correlation);
        }
        return null;
    }

    @Override
    public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] params,
                            Throwable thrown, Object returnValue, int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    @Override
    public String getName() {
        return "MessagingInterceptorRule";
    }

    @Override
    public String getDescription() {
        return "Reads the correlation carried by a received Akka message";
    }
}
