package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

import java.util.List;

/**
 * A method match rule of a plain Java class bound to an interceptor.
 */
public class PojoMatchRule extends ClassMatchRule2 {

    public PojoMatchRule(POJOMatchType matchType, String className, String methodName, List<String> parameterTypes,
                         Class<? extends AMethodInterceptor> interceptorClass) {
        super(matchType, className, methodName, parameterTypes, interceptorClass);
    }
}
