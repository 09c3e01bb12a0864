package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx.update.UpdateResult;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The JMX actions of a runbook: adjust a numeric attribute within a limit, set an attribute, invoke an operation.
 */
public interface JmxOperationHandler {

    UpdateResult increment(MBeanServer server, ObjectName name, String attribute, Object limit, Object delta);

    UpdateResult decrement(MBeanServer server, ObjectName name, String attribute, Object limit, Object delta);

    UpdateResult setAttributeValue(MBeanServer server, ObjectName name, String attribute, Object value);

    UpdateResult invokeOperation(MBeanServer server, ObjectName name, String operation, Object[] params, String[] types);
}
