package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.InterceptorDelegate;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the EUM method rule that the binding of the instrumented method carries: it picks the page object at the
 * rule's parameter index (the invoked object when the rule names none) and hands it to the result class of the
 * rule, or writes the EUM value to it when the rule has no result class.
 */
public class EumRuleInterceptor extends AbstractBciInterceptor {
    private static final Logger logger = Logger.getLogger(EumRuleInterceptor.class);
    private static final int INTERCEPTOR_ID = FastInterceptorClassRegistry.nextInterceptorId();
    private static final Map<Class<?>, EumHeaderInjectInterceptor> delegates =
            new ConcurrentHashMap<Class<?>, EumHeaderInjectInterceptor>();

    public int getInterceptorId() {
        return INTERCEPTOR_ID;
    }

    public String getName() {
        return "EumRuleInterceptor";
    }

    public String getDescription() {
        return "Applies the EUM method rule of the instrumented method";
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
    public Object onMethodBegin2(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        if (!EumConfigManager.getInstance().isActive()) {
            return null;
        }
        try {
            EumRuleBinding binding = findBinding(transformationId);
            EumMethodRule rule = binding != null ? binding.getEumRule() : null;
            if (rule == null) {
                return null;
            }
            Object target = selectTarget(rule, invokedObject, paramValues);
            if (target == null) {
                return null;
            }
            EumHeaderInjectInterceptor delegate = delegateFor(binding.getDelegateClass());
            if (delegate != null) {
                delegate.apply(rule, target);
            } else {
                rule.applyValue(target, null);
            }
        } catch (Exception e) {
            logger.warn("EUM rule of " + className + "." + methodName + " failed", e);
        }
        return null;
    }

    static Object selectTarget(EumMethodRule rule, Object invokedObject, Object[] paramValues) {
        int[] indexes = rule.getParamIndexes();
        if (indexes != null && indexes.length > 0 && indexes[0] >= 0) {
            return paramValues != null && indexes[0] < paramValues.length ? paramValues[indexes[0]] : null;
        }
        return invokedObject;
    }

    private static EumHeaderInjectInterceptor delegateFor(Class<? extends InterceptorDelegate> delegateClass)
            throws ReflectiveOperationException {
        if (delegateClass == null || !EumHeaderInjectInterceptor.class.isAssignableFrom(delegateClass)) {
            return null;
        }
        EumHeaderInjectInterceptor delegate = delegates.get(delegateClass);
        if (delegate == null) {
            delegate = (EumHeaderInjectInterceptor) delegateClass.getDeclaredConstructor().newInstance();
            delegates.put(delegateClass, delegate);
        }
        return delegate;
    }

    private static EumRuleBinding findBinding(int methodId) {
        InterceptorBinding[] bindings = TransactionMonitorService.getTransactionMonitor().getInterceptorManager()
                .getRegistry().getMethodInterceptors(methodId).getBindings();
        if (bindings != null) {
            for (InterceptorBinding binding : bindings) {
                if (binding instanceof EumRuleBinding) {
                    return (EumRuleBinding) binding;
                }
            }
        }
        return null;
    }
}
