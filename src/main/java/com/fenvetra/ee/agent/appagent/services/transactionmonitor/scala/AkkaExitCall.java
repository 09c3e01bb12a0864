package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

/**
 * An exit call to an Akka actor: the actor's path, the address of the actor system it lives in and, for a
 * remote actor, the host and port part of that address.
 */
class AkkaExitCall extends ExitCallContext {

    private static final String PATH_METHOD = "path";
    private static final String ADDRESS_METHOD = "address";

    private final String primaryDetail;
    private final Object secondaryDetail;
    private final String optionalDetail;

    private AkkaExitCall(ExitCallInterceptor interceptor, String primaryDetail, Object secondaryDetail,
                         String optionalDetail) {
        super(interceptor);
        this.primaryDetail = primaryDetail;
        this.secondaryDetail = secondaryDetail;
        this.optionalDetail = optionalDetail;
    }

    static AkkaExitCall create(ExitCallInterceptor interceptor, Object actorRef) {
        String path = String.valueOf(actorRef);
        Object address = null;
        try {
            Object actorPath = ReflectionHelper.invokeNoArg(actorRef, PATH_METHOD);
            if (actorPath != null) {
                path = actorPath.toString();
                address = ReflectionHelper.invokeNoArg(actorPath, ADDRESS_METHOD);
            }
        } catch (ReflectionException2 e) {
            address = null;
        }
        String remote = null;
        if (address != null) {
            String text = address.toString();
            int at = text.indexOf('@');
            if (at >= 0 && at + 1 < text.length()) {
                remote = text.substring(at + 1);
            }
        }
        return new AkkaExitCall(interceptor, path, address, remote);
    }

    String getPrimaryDetail() {
        return primaryDetail;
    }

    Object getSecondaryDetail() {
        return secondaryDetail;
    }

    String getOptionalDetail() {
        return optionalDetail;
    }
}
