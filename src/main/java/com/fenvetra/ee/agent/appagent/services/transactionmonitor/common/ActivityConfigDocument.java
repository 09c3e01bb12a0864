package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugFlags;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ActivityProducerConsumerConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.CustomActivityNamingRule;

/**
 * A custom activity configuration file as read: its producer and consumer
 * configurations, the naming rules of its activities and its debug flags.
 */
public class ActivityConfigDocument {
    private final ActivityProducerConsumerConfiguration[] configurations;
    private final CustomActivityNamingRule[] namingRules;
    private final DebugFlags debugFlags;

    public ActivityConfigDocument(ActivityProducerConsumerConfiguration[] configurations,
                                  CustomActivityNamingRule[] namingRules, DebugFlags debugFlags) {
        this.configurations = configurations;
        this.namingRules = namingRules;
        this.debugFlags = debugFlags;
    }

    public ActivityProducerConsumerConfiguration[] getConfigurations() {
        return this.configurations;
    }

    public CustomActivityNamingRule[] getNamingRules() {
        return this.namingRules;
    }

    public DebugFlags getDebugFlags() {
        return this.debugFlags;
    }

    public boolean isEmpty() {
        return this.configurations == null || this.configurations.length == 0;
    }
}
