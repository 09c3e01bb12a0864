package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The target of an intercepted call as the namers see it: the called method, the type that
 * declares it and the class of the object it was called on.
 */
public interface TargetInfo {
}
