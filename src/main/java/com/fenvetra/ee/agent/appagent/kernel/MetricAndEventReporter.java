/*
 * Adapts the string-typed IMetricAndEventReporter API onto the metric sink and event publisher
 * given at construction. The three simple metric calls put one fixed prefix, prepared once at
 * class load, in front of the name. reportMetric and publishEvent instead turn string arguments
 * into enum constants through EnumUtils and pass the name on as is. Event calls are forwarded
 * unchanged. If a sink is null, every call routed to it throws NullPointerException.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.EventPublisher;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.util.EnumUtils;

import java.util.Map;

public class MetricAndEventReporter implements IMetricAndEventReporter {

    private AgentContext metricSink;
    private EventPublisher eventSink;
    /**
     * Computed and interned once when the class loads, and shared by every instance.
     */
    private static final String metricPrefix = decode("").intern();


    public MetricAndEventReporter(AgentContext metricSink, EventPublisher eventSink) {
        this.metricSink = metricSink;
        this.eventSink = eventSink;
    }

    /**
     * XOR-decodes an obfuscated string literal.
     */
    private static String decode(String encoded) {
        // Each char is XORed with one of five keys chosen by its index modulo 5; for example,
        // index 6 uses key 60 and index 9 uses key 100.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 60;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

    @Override
    public void reportAverageMetric(String name, long value) {
        // The prefix is added here and in the next two methods, so metrics sent through these
        // three calls share one name prefix.
        this.metricSink.reportAverageMetric(metricPrefix + name, value);
    }

    @Override
    public void reportSumMetric(String name, long value) {
        this.metricSink.reportSumMetric(metricPrefix + name, value);
    }

    @Override
    public void reportObservedMetric(String name, long value) {
        this.metricSink.reportObservedMetric(metricPrefix + name, value);
    }

    @Override
    public void reportMetric(final String name, final long value, final String aggregatorType, final String timeRollupType, final String
            clusterRollupType) {
        // Each string is mapped to its enum by EnumUtils.parseEnum. Unlike the three simple
        // methods, the name goes to the sink without metricPrefix.
        final MetricAggregatorType eAggType = EnumUtils.parseEnum(MetricAggregatorType.class, aggregatorType);
        final MetricTimeRollupType eTimeRollupType = EnumUtils.parseEnum(MetricTimeRollupType.class, timeRollupType);
        final MetricClusterRollupType eClusterRollupType = EnumUtils.parseEnum(MetricClusterRollupType.class, clusterRollupType);
        this.metricSink.reportMetric(name, value, eAggType, eTimeRollupType, eClusterRollupType);
    }

    @Override
    public void publishErrorEvent(final String eventName, final Map<String, String> eventTags, final boolean mdcPromotedToTagTypes) {
        // Event names are forwarded without any prefix, and the eventTags map is passed on as the
        // same reference.
        this.eventSink.publishErrorEvent(eventName, eventTags, mdcPromotedToTagTypes);
    }

    @Override
    public void publishErrorEvent(final String eventName, final Map<String, String> eventTags, final String compName, final boolean mdcPromotedToTagTypes) {
        this.eventSink.publishErrorEvent(eventName, eventTags, compName, mdcPromotedToTagTypes);
    }

    @Override
    public void publishInfoEvent(final String eventName, final Map<String, String> eventTags) {
        this.eventSink.publishInfoEvent(eventName, eventTags);
    }

    @Override
    public void publishInfoEvent(final String eventName, final Map<String, String> eventTags, final String compName) {
        this.eventSink.publishInfoEvent(eventName, eventTags, compName);
    }

    @Override
    public void publishEvent(final String eventName, final String eventSeverity, final String eventType, final Map<String, String>
            eventTags) {
        // The severity and type strings are mapped to enums before publishing, in the same way as
        // reportMetric handles its rollup strings.
        final NotificationSeverity severity = EnumUtils.parseEnum(NotificationSeverity.class, eventSeverity);
        final EventType eType = EnumUtils.parseEnum(EventType.class, eventType);
        this.eventSink.publishEvent(eventName, severity, eType, eventTags);
    }

}
