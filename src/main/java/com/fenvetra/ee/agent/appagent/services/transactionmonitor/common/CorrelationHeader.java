package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A correlation header read into its name/value properties, which can be
 * changed and written back.
 */
public class CorrelationHeader extends HeaderBuilder {

    public CorrelationHeader(String header) {
        super(header);
    }
}
