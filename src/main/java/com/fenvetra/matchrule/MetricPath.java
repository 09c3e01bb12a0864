package com.fenvetra.matchrule;

public class MetricPath extends MetricNode {
    public MetricPath(MetricNamespace namespace) {
        super(namespace);
    }
}
