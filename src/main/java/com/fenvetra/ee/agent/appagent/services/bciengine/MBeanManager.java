package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Scheduled once the time to live of the timed transformation executor is over: from then on classes are
 * transformed on the thread that loads them.
 */
class MBeanManager implements Runnable {

    private final CommandFileProcessor service;

    MBeanManager(CommandFileProcessor service) {
        this.service = service;
    }

    public void run() {
        service.setTransformationEnabled(false);
    }
}
