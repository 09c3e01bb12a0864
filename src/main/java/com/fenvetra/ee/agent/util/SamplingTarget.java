package com.fenvetra.ee.agent.util;

/**
 * Something whose call stack is sampled.
 */
public interface SamplingTarget {
}
