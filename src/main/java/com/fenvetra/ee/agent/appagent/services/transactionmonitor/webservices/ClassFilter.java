package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

import java.lang.reflect.Method;

/**
 * The call details of a servlet-dispatched web service invocation that also tells whether the class of a message
 * carries the type accessor that the details are read through.
 */
public class ClassFilter extends ServletRegistry {

    public ClassFilter(MethodExecutionEnvironment env) {
        super(env);
    }

    /**
     * @return the public no-argument type accessor of the given class, or null when the class has none
     */
    public Method match(Class<?> type) {
        if (type == null) {
            return null;
        }
        try {
            return type.getMethod(typeField);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
