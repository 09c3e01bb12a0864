package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Calls of an intercepted method and the time spent in them, in nanoseconds, in total and for the sampled calls.
 */
class MethodCounters {

    final AtomicInteger totalCount = new AtomicInteger();
    final AtomicLong totalTime = new AtomicLong();
    final AtomicLong totalFirstTime = new AtomicLong();
    final AtomicLong totalSecondTime = new AtomicLong();
    final AtomicInteger sampledCount = new AtomicInteger();
    final AtomicLong sampledTime = new AtomicLong();
    final AtomicLong sampledFirstTime = new AtomicLong();
    final AtomicLong sampledSecondTime = new AtomicLong();
}
