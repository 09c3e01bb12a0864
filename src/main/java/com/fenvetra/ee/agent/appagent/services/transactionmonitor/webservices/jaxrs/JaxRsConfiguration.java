package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * Names of the JAX-RS naming configuration.
 */
public final class JaxRsConfiguration {

    private JaxRsConfiguration() {
    }

    /**
     * Where the parser of a URI template naming pattern stands: in literal text, in a parameter name, or in the
     * getter chain applied to a parameter.
     */
    public enum ParserState {
        TEXT,
        PARAM,
        GETTER_CHAIN
    }
}
