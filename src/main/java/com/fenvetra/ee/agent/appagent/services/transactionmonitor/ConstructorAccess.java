package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The parameter type of the constructor through which the debug interceptor creates its method
 * invocation loggers.
 */
public final class ConstructorAccess {
    private ConstructorAccess() {
    }
}
