package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * A failure that ends the current MBean collection.
 */
public class CollectionException extends RuntimeException {
}
