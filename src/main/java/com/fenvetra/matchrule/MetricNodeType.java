package com.fenvetra.matchrule;

public enum MetricNodeType {
    BASE,
    EXIT_CALL
}
