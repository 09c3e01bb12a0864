package com.fenvetra.matchrule;

public class MetricIdentity extends ExecutionSpan {
    public MetricIdentity(MetricPath path, String name) {
        super(path, name);
    }
}
