package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.Arrays;
import java.util.List;

/**
 * A method match rule bound to an interceptor, with the object the interceptor works with.
 */
public class InterceptionRule extends ClassMatchRule2 {

    private Object attachment;

    public InterceptionRule(POJOMatchType matchType, String className, String methodName,
                            Class<? extends AMethodInterceptor> interceptorClass) {
        super(matchType, className, methodName, interceptorClass);
    }

    public InterceptionRule(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes,
                            Class<? extends AMethodInterceptor> interceptorClass) {
        super(matchType, className, methodName, parameterTypes, interceptorClass);
    }

    /**
     * Creates the rule of the method definition for the interceptor class of the given name; without such a class
     * the rule has no interceptor class, which the registry reports when it applies its rules.
     */
    public static InterceptionRule fromMethodDefinition(POJOMethodDefinition definition, String interceptorClassName) {
        Class<? extends AMethodInterceptor> interceptorClass = InterceptorFactory.findInterceptorClass(interceptorClassName);
        String[] parameterTypes = definition.getMethodParameterTypes();
        return new InterceptionRule(definition.getMatchType(), definition.getClassName(), definition.getMethodName(),
                parameterTypes == null ? null : Arrays.asList(parameterTypes), interceptorClass);
    }

    public Object getAttachment() {
        return attachment;
    }
}
