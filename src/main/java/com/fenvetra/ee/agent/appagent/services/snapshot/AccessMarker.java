package com.fenvetra.ee.agent.appagent.services.snapshot;

/**
 * Marks the package-level constructors that the snapshot registry calls; never instantiated.
 */
final class AccessMarker {

    private AccessMarker() {
    }
}
