package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxMetricRuleConfig;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JmxRuleManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.MetricRegistry;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;
import java.util.Map;

/**
 * Collects the active key-property rules, grouped by the agent class that handles them, from the servers of their
 * domains.
 */
public class WebSphereStatsCollector {

    private static final Logger LOG = Logger.getLogger(WebSphereStatsCollector.class.getName());

    private final MetricRegistry registry;
    private WebSphereHelper helper;

    public WebSphereStatsCollector(MetricRegistry registry) {
        this.registry = registry;
    }

    public void collect(Map<String, List<JmxMetricRuleConfig>> rulesByAgentClass) {
        if (helper == null) {
            JmxRuleManager rules = new JmxRuleManager(registry);
            rules.setServerMap(com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.AppServerDetector
                    .serversByDomain());
            helper = new WebSphereHelper(registry, rules);
        }
        for (Map.Entry<String, List<JmxMetricRuleConfig>> entry : rulesByAgentClass.entrySet()) {
            for (JmxMetricRuleConfig rule : entry.getValue()) {
                try {
                    helper.collectKeyPropertyRule(rule);
                } catch (Exception e) {
                    LOG.debug("Collection of " + rule.getObjectName() + " by " + entry.getKey() + " failed", e);
                }
            }
        }
    }
}
