package com.fenvetra.ee.controller.api.constants;

public enum EntityType {
    APPLICATION,
    APPLICATION_COMPONENT_NODE,
    BACKEND,
    BUSINESS_TRANSACTION,
    ERROR,
    JMX_CONFIG,
    RULE
}
