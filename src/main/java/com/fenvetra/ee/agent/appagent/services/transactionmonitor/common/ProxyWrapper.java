package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * An interceptor context that wraps the context of the interceptor it
 * stands in for.
 */
public interface ProxyWrapper {
    Object unwrap();
}
