package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Writes an MBean attribute for the attribute updater.
 */
class SetAttributeAction implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final Attribute attribute;

    SetAttributeAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, Attribute attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object run() throws Exception {
        server.setAttribute(name, attribute);
        return null;
    }
}
