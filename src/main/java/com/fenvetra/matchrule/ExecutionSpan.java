package com.fenvetra.matchrule;

public class ExecutionSpan {
    private final MetricNode node;
    private final String name;

    public ExecutionSpan(MetricNode node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        String base = this.node == null ? "" : this.node.getPath();
        if (this.name == null || this.name.length() == 0) {
            return base;
        }
        return base.length() == 0 ? this.name : base + MetricNode.SEPARATOR + this.name;
    }

    public String build() {
        return getPath();
    }

    public String getMetricName() {
        return getPath();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
