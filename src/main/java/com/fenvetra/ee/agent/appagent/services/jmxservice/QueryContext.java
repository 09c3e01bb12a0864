package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The server, object name and query of the current MBean query, run by the server's own privileged runner.
 */
class QueryContext implements PrivilegedAction<MBean[]> {

    private final JmxTransientOperations operations;
    MBeanServer server;
    ObjectName objectName;
    MBeanQuery query;

    QueryContext(JmxTransientOperations operations, MBeanQuery query) {
        this.operations = operations;
        this.query = query;
    }

    public MBean[] run() {
        List<MBean> beans = new ArrayList<MBean>();
        JmxTransientOperations.collectMatchingBeans(operations, beans, null, query, false, objectName, server);
        return beans.toArray(new MBean[beans.size()]);
    }
}
