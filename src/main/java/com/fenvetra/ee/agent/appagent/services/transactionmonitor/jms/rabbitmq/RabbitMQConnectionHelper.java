package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.reflect.ReflectionException2;
import com.fenvetra.ee.agent.util.reflect.ReflectionHelper;

import java.net.InetAddress;

/**
 * Reads the broker host of a RabbitMQ client connection.
 */
final class RabbitMQConnectionHelper {
    private static final String ADDRESS_METHOD = "getAddress";

    private RabbitMQConnectionHelper() {
    }

    static String getHostName(Object connection) throws ReflectionException2 {
        if (connection == null) {
            return null;
        }
        Object address = ReflectionHelper.invokeNoArgMethod(connection, ADDRESS_METHOD);
        return address instanceof InetAddress ? ((InetAddress) address).getHostName() : null;
    }
}
