package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The entry point monitor of Spring beans as the bean resolve interceptor reaches it.
 */
public interface SpringBeanDemarcator {
    BeanRegistrar getBeanRegistrar();
}
