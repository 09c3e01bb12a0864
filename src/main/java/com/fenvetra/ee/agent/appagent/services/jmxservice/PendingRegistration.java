package com.fenvetra.ee.agent.appagent.services.jmxservice;

import javax.management.ObjectName;

/**
 * An MBean registration deferred until the MBean servers are ready.
 */
class PendingRegistration {

    private final DeferredMBeanRegistrar registrar;
    private final Object mBean;
    private final ObjectName name;

    PendingRegistration(DeferredMBeanRegistrar registrar, Object mBean, ObjectName name) {
        this.registrar = registrar;
        this.mBean = mBean;
        this.name = name;
    }

    void register() {
        registrar.registerMBean(mBean, name);
    }
}
