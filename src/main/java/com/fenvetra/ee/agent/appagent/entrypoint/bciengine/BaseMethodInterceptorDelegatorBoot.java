package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Entry of the instrumented code into the agent: the begin and end of each instrumented method are dispatched
 * here, to the fast interceptor of the given id through the registered delegator, or to a registered method
 * interceptor (negative ids). It also holds the agent-wide switches of the dispatch: the agent can be disabled
 * for good, or suspended and resumed (disable/enable); the registered delegators are kept in step.
 */
public final class BaseMethodInterceptorDelegatorBoot {

    private static volatile boolean agentDisabled;

    private static volatile boolean suspended;

    private static volatile boolean usePrivilegedAction;

    private static final List<IFastMethodInterceptorDelegator> delegators =
            new CopyOnWriteArrayList<IFastMethodInterceptorDelegator>();

    private static final List<AMethodInterceptor> methodInterceptors = new CopyOnWriteArrayList<AMethodInterceptor>();

    private static final ThreadLocal<Boolean> dispatching = new ThreadLocal<Boolean>();

    private BaseMethodInterceptorDelegatorBoot() {
    }

    /**
     * Registers a method interceptor that is not a fast interceptor and returns the (negative) id that the
     * instrumented code passes for it; an interceptor of the same class is registered once.
     */
    public static synchronized int registerInterceptor(AMethodInterceptor interceptor) {
        for (int i = 0; i < methodInterceptors.size(); i++) {
            if (methodInterceptors.get(i).getClass() == interceptor.getClass()) {
                return -(i + 1);
            }
        }
        methodInterceptors.add(interceptor);
        return -methodInterceptors.size();
    }

    public static Object onMethodBegin(int fmid, int tid, Object invokee, String className, String methodName,
                                       Object[] args) {
        if (agentDisabled || suspended) {
            return null;
        }
        if (fmid >= 0 && !delegators.isEmpty()) {
            return delegators.get(0).safeOnMethodBegin(fmid, tid, invokee, className, methodName, args);
        }
        if (dispatching.get() != null) {
            return null;
        }
        dispatching.set(Boolean.TRUE);
        try {
            if (fmid < 0) {
                MethodExecutionEnvironment environment = new MethodExecutionEnvironment(invokee, className, methodName, args);
                methodInterceptors.get(-fmid - 1).onMethodBegin(environment);
                return environment;
            }
            IFastMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInterceptorInstance(fmid);
            return interceptor == null ? null : interceptor.onMethodBegin(invokee, className, methodName, args, tid);
        } catch (Throwable t) {
            return null;
        } finally {
            dispatching.remove();
        }
    }

    public static void onMethodEnd(int fmid, int tid, Object invokee, String className, String methodName,
                                   Object[] args, Object beginState, Throwable thrown, Object returnValue) {
        if (agentDisabled || suspended) {
            return;
        }
        if (fmid >= 0 && !delegators.isEmpty()) {
            delegators.get(0).safeOnMethodEnd(fmid, tid, invokee, className, methodName, args, beginState, thrown,
                    returnValue);
            return;
        }
        if (dispatching.get() != null) {
            return;
        }
        dispatching.set(Boolean.TRUE);
        try {
            if (fmid < 0) {
                MethodExecutionEnvironment environment = beginState instanceof MethodExecutionEnvironment
                        ? (MethodExecutionEnvironment) beginState
                        : new MethodExecutionEnvironment(invokee, className, methodName, args);
                environment.setReturnValue(returnValue);
                environment.setThrownException(thrown);
                methodInterceptors.get(-fmid - 1).onMethodEnd(environment);
                return;
            }
            IFastMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInterceptorInstance(fmid);
            if (interceptor != null) {
                interceptor.onMethodEnd(beginState, invokee, className, methodName, args, thrown, returnValue, tid);
            }
        } catch (Throwable t) {
            // an interceptor failure never reaches the application
        } finally {
            dispatching.remove();
        }
    }

    public static void registerDelegator(IFastMethodInterceptorDelegator delegator) {
        delegators.add(delegator);
        delegator.setAgentDisabled(agentDisabled);
        delegator.setInterceptorsSuspended(suspended);
    }

    private static void propagate() {
        for (IFastMethodInterceptorDelegator delegator : delegators) {
            delegator.setAgentDisabled(agentDisabled);
            delegator.setInterceptorsSuspended(suspended);
        }
    }

    public static void setAgentDisabled(boolean disabled) {
        agentDisabled = disabled;
        propagate();
    }

    public static boolean isDisabled() {
        return agentDisabled;
    }

    public static void disable() {
        suspended = true;
        propagate();
    }

    public static void enable() {
        suspended = false;
        propagate();
    }

    public static void setUsePrivilegedAction(boolean use) {
        usePrivilegedAction = use;
    }

}
