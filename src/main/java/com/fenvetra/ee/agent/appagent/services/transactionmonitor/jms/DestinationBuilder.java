package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

/**
 * The destination of a JMS message: its kind, the name unique to its owner and its plain name.
 */
public class DestinationBuilder {
    public static final DestinationBuilder EMPTY = new DestinationBuilder();

    public static volatile int guardFlag;
    public static volatile int FLAG;
    public static volatile int altFlow;

    private MessageDestinationType type;
    private String uniqueName;
    private String name;

    public DestinationBuilder setDestination(MessageDestinationType type, String uniqueName, String name) {
        if (this == EMPTY) {
            return new DestinationBuilder().setDestination(type, uniqueName, name);
        }
        this.type = type;
        this.uniqueName = uniqueName;
        this.name = name;
        return this;
    }

    public void clear() {
        this.type = null;
        this.uniqueName = null;
        this.name = null;
    }

    public String getDestination() {
        return uniqueName;
    }

    public String getName() {
        return name;
    }

    public MessageDestinationType getType() {
        return type;
    }

    public String getDestinationName() {
        return name;
    }

    public MessageDestinationType getDestinationType() {
        return type;
    }

    @Override
    public String toString() {
        return "Destination[type=" + type + ", uniqueName=" + uniqueName + ", name=" + name + "]";
    }
}
