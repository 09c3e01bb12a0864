package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Base of the interceptors that the instrumented code calls directly by their interceptor id. It also holds the
 * agent-wide switches that the agent's classes read and flip.
 */
public abstract class AFastMethodInterceptor extends AMethodInterceptor implements IFastMethodInterceptor {

    public static volatile boolean FULL;

    public static volatile boolean active;

    public static volatile boolean branchFlag;

    public static volatile boolean branchToggle;

    public static volatile boolean bypassFlag;

    public static volatile boolean checkFlag;

    public static volatile boolean checkToggle;

    public static volatile boolean controlFlag;

    public static volatile boolean controlFlowToggle;

    public static volatile boolean controlToggle;

    public static volatile boolean countApplies;

    public static volatile boolean counterFlag;

    public static volatile boolean countingEnabled;

    public static volatile boolean crossActivated;

    public static volatile boolean debugEnabled;

    public static volatile boolean debugFlag;

    public static volatile boolean debugMode;

    public static volatile boolean debugSwitch;

    public static volatile boolean enabled;

    public static volatile boolean enabledFlag;

    public static volatile boolean fastEnabled;

    public static volatile boolean fastFlag;

    public static volatile boolean fastPathEnabled;

    public static volatile boolean flag;

    public static volatile boolean flagToggle;

    public static volatile boolean flipFlag;

    public static volatile boolean flipped;

    public static volatile boolean flowFlag;

    public static volatile boolean flowGuard;

    public static volatile boolean flowSwitch;

    public static volatile boolean flowToggle;

    public static volatile boolean guardActive;

    public static volatile boolean guardEnabled;

    public static volatile boolean guardFlag;

    public static volatile boolean guardSwitch;

    public static volatile boolean guardToggle;

    public static volatile boolean instrumentationToggle;

    public static volatile boolean interceptorFlag;

    public static volatile boolean invertSinglePass;

    public static volatile boolean modeFlag;

    public static volatile boolean modeToggle;

    public static volatile boolean stateFlag;

    public static volatile boolean switchFlag;

    public static volatile boolean switchState;

    public static volatile boolean tamperToggle;

    public static volatile boolean toggle;

    public static volatile boolean toggleEnabled;

    public static volatile boolean toggleFlag;

    public static volatile boolean toggleState;

    public static volatile boolean toggled;

    public static volatile boolean tracingEnabled;

    public static volatile boolean trackingEnabled;

    public abstract int getInterceptorId();

    public abstract Object onMethodBegin(Object invokedObject, String className, String methodName,
                                         Object[] paramValues, int transformationId);

    public abstract void onMethodEnd(Object state, Object invokedObject, String className, String methodName,
                                     Object[] paramValues, Throwable thrown, Object returnValue, int transformationId);

    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }

    @Override
    public void onMethodBegin(MethodExecutionEnvironment environment) {
        environment.setState(onMethodBegin(environment.getInvokedObject(), environment.getClassName(),
                environment.getMethodName(), environment.getParamValues(), getInterceptorId()));
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment environment) {
        if (shouldCallOnMethodEnd()) {
            onMethodEnd(environment.getState(), environment.getInvokedObject(), environment.getClassName(),
                    environment.getMethodName(), environment.getParamValues(), environment.getThrownException(),
                    environment.getReturnValue(), getInterceptorId());
        }
    }
}
