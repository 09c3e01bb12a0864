package com.fenvetra.ee.agent.util;

/**
 * Marks objects that identify a metric and can serve as map keys.
 */
public interface MetricDescriptor {
}
