package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

/**
 * An information point: a named method whose calls, durations and errors are reported under its metric path.
 */
public class InfoPoint {
    private final String name;
    private final String metricPath;
    private volatile AggregatorSet aggregators;

    public InfoPoint(String name, String metricPath) {
        this.name = name;
        this.metricPath = metricPath;
    }

    public String getName() {
        return name;
    }

    public String getMetricPath() {
        return metricPath;
    }

    public AggregatorSet getAggregators() {
        return aggregators;
    }

    public void setAggregators(AggregatorSet aggregators) {
        this.aggregators = aggregators;
    }

    @Override
    public String toString() {
        return "InfoPoint[" + name + ", " + metricPath + "]";
    }
}
