package com.fenvetra.ee.agent.appagent.services.agentoperation.runbook.jmx;

import javax.management.ObjectName;

/**
 * Names the target of a runbook JMX action in messages.
 */
public final class ObjectNameFormatter {

    private ObjectNameFormatter() {
    }

    public static String describeAttribute(ObjectName name, String attribute) {
        return name + "[" + attribute + "]";
    }

    public static String describeOperation(ObjectName name, String operation) {
        return name + "." + operation + "()";
    }
}
