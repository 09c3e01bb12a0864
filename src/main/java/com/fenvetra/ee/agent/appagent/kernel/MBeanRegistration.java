package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.MBeanContext;

import javax.management.MBeanServer;
import javax.management.ObjectName;

final class MBeanRegistration {
    private final ObjectName objectName;
    private final MBeanServer server;
    private final IDynamicMBeanBase proxy;
    private final MBeanContext context;

    MBeanRegistration(ObjectName objectName, MBeanServer server, IDynamicMBeanBase proxy, MBeanContext context) {
        this.objectName = objectName;
        this.server = server;
        this.proxy = proxy;
        this.context = context;
    }

    static MBeanServer serverOf(MBeanRegistration registration) {
        return registration.server;
    }

    ObjectName getObjectName() {
        return objectName;
    }

    MBeanServer getServer() {
        return server;
    }
}
