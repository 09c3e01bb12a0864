package com.appdynamics.ee.agent.proxy;

class ThreadMetricsLocal extends ThreadLocal<ThreadMetrics> {

    @Override
    protected ThreadMetrics initialValue() {
        return new ThreadMetrics();
    }
}
