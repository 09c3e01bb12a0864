package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.DynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

import javax.management.ObjectName;

final class PendingMBeanRegistration {
    private final DynamicServiceManager owner;
    private final IDynamicMBeanBase base;
    private final ObjectName name;
    private final DynamicService service;

    PendingMBeanRegistration(DynamicServiceManager owner, IDynamicMBeanBase base, ObjectName name, DynamicService service) {
        this.owner = owner;
        this.base = base;
        this.name = name;
        this.service = service;
    }

    static IDynamicMBeanBase getBase(PendingMBeanRegistration pending) {
        return pending.base;
    }

    static ObjectName getName(PendingMBeanRegistration pending) {
        return pending.name;
    }

    static DynamicService getService(PendingMBeanRegistration pending) {
        return pending.service;
    }

    @Override
    public String toString() {
        return name + " pending at " + owner.getName();
    }
}
