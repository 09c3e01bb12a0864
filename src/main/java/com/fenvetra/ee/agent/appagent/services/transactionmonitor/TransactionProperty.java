package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * A name and value attached to a transaction's context.
 */
public class TransactionProperty {
    private final String name;
    private final String value;

    public TransactionProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
