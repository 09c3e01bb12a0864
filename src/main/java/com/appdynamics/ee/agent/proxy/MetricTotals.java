package com.appdynamics.ee.agent.proxy;

class MetricTotals {
    int metricIndex;
    long totalTime;
    long count;
}
