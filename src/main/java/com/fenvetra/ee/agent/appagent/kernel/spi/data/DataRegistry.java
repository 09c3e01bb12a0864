package com.fenvetra.ee.agent.appagent.kernel.spi.data;

public class DataRegistry {
}
