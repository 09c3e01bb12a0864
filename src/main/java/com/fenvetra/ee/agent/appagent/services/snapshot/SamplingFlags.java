package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Switches of the sampled snapshot store's heaps; a single pass stops their loops after one step.
 */
final class SamplingFlags {

    static boolean singlePass;

    private SamplingFlags() {
    }
}
