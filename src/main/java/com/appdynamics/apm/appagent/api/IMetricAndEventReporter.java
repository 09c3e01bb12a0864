package com.appdynamics.apm.appagent.api;

import java.util.Map;

public interface IMetricAndEventReporter {
    void reportAverageMetric(String name, long value);

    void reportSumMetric(String name, long value);

    void reportObservedMetric(String name, long value);

    void reportMetric(String name, long value, String aggregatorType, String timeRollupType, String clusterRollupType);

    void publishErrorEvent(String eventName, Map<String, String> eventTags, boolean mdcPromotedToTagTypes);

    void publishErrorEvent(String eventName, Map<String, String> eventTags, String compName, boolean mdcPromotedToTagTypes);

    void publishInfoEvent(String eventName, Map<String, String> eventTags);

    void publishInfoEvent(String eventName, Map<String, String> eventTags, String compName);

    void publishEvent(String eventName, String eventSeverity, String eventType, Map<String, String> eventTags);
}
