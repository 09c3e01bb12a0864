package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Scheduled task that lets an idle bootstrap class cache expire.
 */
class BootstrapRefreshTask implements Runnable {

    private final BootstrapClassCache cache;

    BootstrapRefreshTask(BootstrapClassCache cache) {
        this.cache = cache;
    }

    public void run() {
        cache.expireIfIdle();
    }
}
