package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.IBootMemoryUsageProvider;

import java.lang.management.MemoryUsage;

public interface JmxCollectorHook extends IBootMemoryUsageProvider {
    MemoryUsage getMemoryUsage();

    long getPrimaryCollectionCount();

    long getSecondaryCollectionCount();
}
