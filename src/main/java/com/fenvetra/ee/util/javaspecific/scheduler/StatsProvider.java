package com.fenvetra.ee.util.javaspecific.scheduler;

interface StatsProvider {
    TaskStats getStats();
}
