package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

/**
 * Marks the handlers that instrument JMS and RabbitMQ messaging for the transaction monitor.
 */
public interface JmsInstrumentationModule {
}
