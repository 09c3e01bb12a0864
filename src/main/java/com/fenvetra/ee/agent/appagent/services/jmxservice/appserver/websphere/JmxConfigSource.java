package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.websphere;

/**
 * A source of JMX metric configuration, generated when run.
 */
public interface JmxConfigSource extends Runnable {
}
