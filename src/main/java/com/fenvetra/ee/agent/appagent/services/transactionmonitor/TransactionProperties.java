package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The properties of a transaction, in the order they were put; putting a name again replaces its
 * value.
 */
public class TransactionProperties extends ArrayList<TransactionProperty> {
    private static final long serialVersionUID = 1L;

    public TransactionProperties() {
    }

    public TransactionProperties(Collection<TransactionProperty> properties) {
        if (properties != null) {
            addAll(properties);
        }
    }

    public String put(String name, String value) {
        for (int i = 0; i < size(); i++) {
            TransactionProperty property = get(i);
            if (property.getName() != null && property.getName().equals(name)) {
                set(i, new TransactionProperty(name, value));
                return property.getValue();
            }
        }
        add(new TransactionProperty(name, value));
        return null;
    }
}
