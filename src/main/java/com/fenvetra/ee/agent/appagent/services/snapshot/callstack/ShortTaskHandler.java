package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;

/**
 * Runs every minute: starts a new counting period of the call stack sampler.
 */
class ShortTaskHandler implements JavaSpecificHook {

    private final AbstractCallStackSampler sampler;

    ShortTaskHandler(AbstractCallStackSampler sampler) {
        this.sampler = sampler;
    }

    public void run() {
        sampler.resetState();
    }
}
