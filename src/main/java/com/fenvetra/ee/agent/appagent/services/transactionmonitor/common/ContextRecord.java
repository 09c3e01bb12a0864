package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A named value that a request context carries for the interceptors that
 * handle the request.
 */
public class ContextRecord {
    private final String name;
    private final Object value;

    public ContextRecord(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return this.name + "=" + this.value;
    }
}
