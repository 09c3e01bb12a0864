package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Calls of an interceptor class and the time spent in them, in nanoseconds.
 */
class ClassCounters {

    final AtomicInteger count = new AtomicInteger();
    final AtomicLong time = new AtomicLong();
    final AtomicLong firstTime = new AtomicLong();
    final AtomicLong secondTime = new AtomicLong();
}
