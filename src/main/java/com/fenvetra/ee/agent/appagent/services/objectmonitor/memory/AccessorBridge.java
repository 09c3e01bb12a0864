package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

/**
 * Marker type of the package-private constructors that the memory monitor calls.
 */
final class AccessorBridge {

    private AccessorBridge() {
    }
}
