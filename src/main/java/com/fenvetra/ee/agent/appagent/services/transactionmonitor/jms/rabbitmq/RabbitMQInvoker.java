package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

/**
 * Handles an object that a RabbitMQ client hands over: resolves the object to act on from it and acts on it.
 */
interface RabbitMQInvoker {

    Object resolveTarget(Object exchangeObj) throws Exception;
}
