package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Handler that is told of each stage of the instrumentation of a method by its binding.
 */
public interface DispatchingHandler extends InterceptorHandler {

    void handle(InterceptorBinding binding, String stage, ClassCandidate candidate, int flags);
}
