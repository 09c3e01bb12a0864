package com.fenvetra.ee.agent.appagent.kernel.spi;

public class AgentStopException extends Exception {
}
