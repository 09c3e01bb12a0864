package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedAction;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Collects the MBeans of one server that match a query; handed to the server's own privileged runner.
 */
class PendingMBeanRegistration implements PrivilegedAction<Boolean> {

    private final JmxTransientOperations operations;
    private final List<MBean> beans;
    private final QueryExp queryExp;
    private final MBeanQuery query;
    private final boolean namesOnly;
    private final ObjectName objectName;
    private final MBeanServer server;

    PendingMBeanRegistration(JmxTransientOperations operations, List<MBean> beans, QueryExp queryExp, MBeanQuery query,
            boolean namesOnly, ObjectName objectName, MBeanServer server) {
        this.operations = operations;
        this.beans = beans;
        this.queryExp = queryExp;
        this.query = query;
        this.namesOnly = namesOnly;
        this.objectName = objectName;
        this.server = server;
    }

    /**
     * @return true when the bean limit was reached
     */
    public Boolean run() {
        return Boolean.valueOf(JmxTransientOperations.collectMatchingBeans(operations, beans, queryExp, query, namesOnly,
                objectName, server));
    }
}
