package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

import java.util.Arrays;

/**
 * An exit call made through a custom exit point: it carries the name the
 * exit point resolved to and a detail taken from the call's target or
 * arguments.
 */
public class CustomExitCallContext extends ExitCallContext {
    private String exitPointName;

    public CustomExitCallContext(ExitCallInterceptor interceptor) {
        super(interceptor);
    }

    public CustomExitCallContext(ExitCallInterceptor interceptor, Object target) {
        super(interceptor);
        if (target != null) {
            setDetail(String.valueOf(target));
        }
    }

    public CustomExitCallContext(Object[] paramValues, ExitCallInterceptor interceptor) {
        super(interceptor);
        if (paramValues != null && paramValues.length > 0) {
            setDetail(Arrays.toString(paramValues));
        }
    }

    public void setExitPointName(String exitPointName) {
        this.exitPointName = exitPointName;
    }

    public void setName(String name) {
        setExitPointName(name);
    }

    @Override
    public String getExitPointName() {
        return exitPointName != null ? exitPointName : super.getExitPointName();
    }
}
