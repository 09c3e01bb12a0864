package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Parameter types of the JMS message property getters and setters called by reflection.
 */
public class JmsPropertyBase {
    protected static final Class<?>[] STRING_ARG_TYPES = {String.class};
    protected static final Class<?>[] STRING_PAIR_ARG_TYPES = {String.class, String.class};
}
