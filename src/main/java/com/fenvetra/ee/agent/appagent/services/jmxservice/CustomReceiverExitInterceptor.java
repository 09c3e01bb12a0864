package com.fenvetra.ee.agent.appagent.services.jmxservice;

/**
 * Settings of the deferred MBean registration.
 */
final class CustomReceiverExitInterceptor {

    static volatile long registrationDelaySeconds = 60L;

    static volatile boolean unwindFlag;

    private CustomReceiverExitInterceptor() {
    }
}
