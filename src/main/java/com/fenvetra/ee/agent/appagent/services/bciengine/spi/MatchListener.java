package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told of each method that a binding carrying it as handler matched.
 */
public interface MatchListener {
}
