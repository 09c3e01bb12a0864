package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A request whose business transaction name is resolved from the called target: the resolved
 * name, the name of its exit and the target class; as a Struts action request, the target class is
 * the action class, the resolved name the action name and the exit name the method.
 */
public interface TransactionNameContext extends StrutsActionContext {
    String getResolvedName();

    String getExitName();

    String getTargetClassName();

    default String getActionClassName() {
        return getTargetClassName();
    }

    default String getActionName() {
        return getResolvedName();
    }

    default String getMethodName() {
        return getExitName();
    }
}
