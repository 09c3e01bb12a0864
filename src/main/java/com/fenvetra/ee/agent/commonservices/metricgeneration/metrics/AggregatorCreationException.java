package com.fenvetra.ee.agent.commonservices.metricgeneration.metrics;

public class AggregatorCreationException extends Exception {

    public AggregatorCreationException(String message) {
        super(message);
    }

    public AggregatorCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
