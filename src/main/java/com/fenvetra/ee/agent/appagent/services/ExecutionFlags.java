package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.AgentLogger;

/**
 * A metric that a metric stream reads every interval.
 */
public abstract class ExecutionFlags {

    public static boolean shortCircuit;
    public static boolean verbose;

    public abstract RawMetricValue readValue(AgentLogger logger);

    public abstract long getMetricId();

    public abstract String getMetricName();

    public abstract String getType();
}
