package com.fenvetra.ee.agent.commonservices.config;

/**
 * Told when the agent gains or loses its connection to the controller.
 */
public interface ConnectivityListener extends IConnectivityEventListener {
}
