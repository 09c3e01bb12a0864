package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A Struts action request as the Struts action rules match it: the action class, the action name
 * and the method called.
 */
public interface StrutsActionContext {
    String getActionClassName();

    String getActionName();

    String getMethodName();
}
