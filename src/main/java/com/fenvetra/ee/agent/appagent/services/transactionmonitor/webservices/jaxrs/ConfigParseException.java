package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

public class ConfigParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
