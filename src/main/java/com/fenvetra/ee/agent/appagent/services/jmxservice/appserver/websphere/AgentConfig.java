package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.util.LoggerAdapter;
import com.fenvetra.ee.controller.api.dto.jmx.MBean;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanQuery;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Answers MBean queries of the agent domain on a WebSphere server: the names of the MBeans of the queried pattern.
 */
public class AgentConfig {

    static final int MAX_BEANS = 1000;

    public static int flowFlag;

    private final LoggerAdapter logger;

    public AgentConfig(LoggerAdapter logger) {
        this.logger = logger;
    }

    public MBean[] queryMBeans(MBeanQuery query) {
        List<MBean> beans = new ArrayList<MBean>();
        String pattern = query.getMbeanPattern() != null ? query.getMbeanPattern() : query.getDomain() + ":*";
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
                if (beans.size() >= MAX_BEANS) {
                    break;
                }
                MBean bean = new MBean();
                bean.setObjectName(name.getCanonicalName());
                bean.setAttributesPresent(false);
                bean.setAttributes(new MBeanAttribute[0]);
                beans.add(bean);
            }
        } catch (MalformedObjectNameException e) {
            logger.warn("Bad MBean pattern " + pattern + ": " + e);
        }
        return beans.toArray(new MBean[beans.size()]);
    }
}
