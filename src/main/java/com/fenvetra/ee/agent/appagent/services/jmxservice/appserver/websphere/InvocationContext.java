package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleConfig;

import java.security.PrivilegedExceptionAction;

import javax.management.ObjectName;

/**
 * The current invocation of an MBean method invoker, run by the server's dispatcher.
 */
class InvocationContext implements PrivilegedExceptionAction<Object> {

    private final MBeanMethodInvoker invoker;
    ObjectName objectName;
    JmxMetricRuleConfig ruleConfig;
    JmxAttribute attribute;

    InvocationContext(MBeanMethodInvoker invoker) {
        this.invoker = invoker;
    }

    public Object run() throws Exception {
        MBeanMethodInvoker.invokeInstance(invoker, objectName, ruleConfig, attribute);
        return null;
    }
}
