package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public enum ServiceConfigDataTypes {
    XML,
    PROPERTIES
}
