package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound by the class match binder to the second method through which Spring registers bean
 * definitions; it registers the beans like the bean resolve interceptor does.
 */
public class ClassMatchInterceptor extends SpringBeanResolveInterceptor {
}
