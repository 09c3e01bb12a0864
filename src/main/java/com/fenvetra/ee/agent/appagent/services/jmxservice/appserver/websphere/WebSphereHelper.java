package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxAttribute;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;

/**
 * Collects the rules that address MBeans by key properties or by the server's default domain, through an MBean
 * method invoker per server.
 */
public class WebSphereHelper {

    private final MetricRegistry registry;
    private final JmxRuleManager ruleManager;
    private final Map<MBeanServer, MBeanMethodInvoker> invokers = new HashMap<MBeanServer, MBeanMethodInvoker>();

    public WebSphereHelper(MetricRegistry registry, JmxRuleManager ruleManager) {
        this.registry = registry;
        this.ruleManager = ruleManager;
    }

    public void collectKeyPropertyRule(JmxMetricRuleConfig rule) throws Exception {
        Set<MBeanServer> servers = ruleManager.getServerMap().get(rule.getDomain());
        if (servers != null) {
            collect(rule, servers);
        }
    }

    public void collectDefaultDomainRule(JmxMetricRuleConfig rule) throws Exception {
        Set<MBeanServer> servers = new HashSet<MBeanServer>();
        for (Set<MBeanServer> domainServers : ruleManager.getServerMap().values()) {
            for (MBeanServer server : domainServers) {
                if (rule.getDomain() == null || rule.getDomain().equals(server.getDefaultDomain())) {
                    servers.add(server);
                }
            }
        }
        collect(rule, servers);
    }

    void collect(JmxMetricRuleConfig rule, Collection<MBeanServer> servers) throws Exception {
        for (MBeanServer server : servers) {
            MBeanMethodInvoker invoker;
            synchronized (invokers) {
                invoker = invokers.get(server);
                if (invoker == null) {
                    invoker = new MBeanMethodInvoker(server, registry);
                    invokers.put(server, invoker);
                }
            }
            for (JmxAttribute attribute : rule.getAttributes()) {
                if (attribute.isEnabled()) {
                    invoker.invoke(rule.getObjectName(), rule, attribute);
                }
            }
        }
    }
}
