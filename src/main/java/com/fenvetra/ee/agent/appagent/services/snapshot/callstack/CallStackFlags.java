package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

/**
 * State that the call stack samplers share: set once the agent is shutting down.
 */
final class CallStackFlags {

    static volatile boolean shuttingDown;

    private CallStackFlags() {
    }
}
