package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorAction;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * The entry of an instrumented method as the instrumentation registry holds it.
 */
public class RegisteredInterceptor extends InterceptorEntry {

    public RegisteredInterceptor(int id, String className, String methodName, String descriptor,
                                 InterceptorBinding[] bindings) {
        super(id, className, methodName, descriptor, bindings);
    }

    public InterceptorAction[] getActions() {
        InterceptorBinding[] bindings = getBindings();
        InterceptorAction[] actions = new InterceptorAction[bindings.length];
        for (int i = 0; i < bindings.length; i++) {
            actions[i] = new InterceptorAction(bindings[i]);
        }
        return actions;
    }
}
