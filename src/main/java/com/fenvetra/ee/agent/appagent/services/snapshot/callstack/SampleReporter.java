package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * Reports what a call stack sampler does with its samples.
 */
public interface SampleReporter extends CallGraphDiagnostics {
}
