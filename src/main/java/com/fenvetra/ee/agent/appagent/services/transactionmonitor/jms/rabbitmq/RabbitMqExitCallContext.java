package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInterceptor;

import java.util.Map;

/**
 * Exit call of a RabbitMQ publish: the channel it was made on, the exchange and routing key it was published to,
 * and the backend properties once they have been read from them.
 */
public class RabbitMqExitCallContext extends ExitCallContext {
    private final Object invokedObject;
    private final Object exchange;
    private final Object routingKey;
    private volatile Map<String, String> cachedProperties;

    public RabbitMqExitCallContext(ExitCallInterceptor interceptor, Object invokedObject, Object[] args) {
        super(interceptor);
        this.invokedObject = invokedObject;
        this.exchange = args[0];
        this.routingKey = args[1];
    }

    public Object getInvokedObject() {
        return invokedObject;
    }

    public Object getExchange() {
        return exchange;
    }

    public Object getRoutingKey() {
        return routingKey;
    }

    public Map<String, String> getCachedProperties() {
        return cachedProperties;
    }

    public void setCachedProperties(Map<String, String> cachedProperties) {
        this.cachedProperties = cachedProperties;
    }
}
