package com.fenvetra.ee.agent.appagent.services;

/**
 * Marker type of the package-private constructors that other classes of this package call.
 */
final class ServiceFactory {

    private ServiceFactory() {
    }
}
