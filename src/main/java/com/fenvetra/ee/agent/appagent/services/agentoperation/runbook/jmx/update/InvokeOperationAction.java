package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Invokes an MBean operation for the attribute updater.
 */
class InvokeOperationAction implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final String operation;
    private final Object[] params;
    private final String[] types;

    InvokeOperationAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, String operation,
            Object[] params, String[] types) {
        this.server = server;
        this.name = name;
        this.operation = operation;
        this.params = params;
        this.types = types;
    }

    public Object run() throws Exception {
        return server.invoke(name, operation, params, types);
    }
}
