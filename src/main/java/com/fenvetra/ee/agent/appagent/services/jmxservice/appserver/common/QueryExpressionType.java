package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

/**
 * How a JMX query expression matches an attribute value.
 */
public enum QueryExpressionType {
    MATCH,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH
}
