package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update;

import java.security.PrivilegedExceptionAction;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Reads an MBean attribute for the attribute updater.
 */
class GetAttributeAction implements PrivilegedExceptionAction<Object> {

    private final MBeanServer server;
    private final ObjectName name;
    private final String attribute;

    GetAttributeAction(JmxAttributeUpdater updater, MBeanServer server, ObjectName name, String attribute) {
        this.server = server;
        this.name = name;
        this.attribute = attribute;
    }

    public Object run() throws Exception {
        return server.getAttribute(name, attribute);
    }
}
