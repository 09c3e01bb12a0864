package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Registers the Spring beans that the bean resolve interceptor finds with the Spring bean monitor,
 * whose entry point rules then cover their methods.
 */
public class BeanRegistrar {
    private final TransactionMonitorService5 monitor;

    public BeanRegistrar(TransactionMonitorService5 monitor) {
        this.monitor = monitor;
    }

    public void register(String className) {
        monitor.addMatchName(className);
    }
}
