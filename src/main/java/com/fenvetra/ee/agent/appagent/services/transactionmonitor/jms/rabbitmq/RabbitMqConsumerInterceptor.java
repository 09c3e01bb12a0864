/*
 * Entry-point interceptor that reports JMS as its entry type. Its business-transaction lookup
 * comes from RabbitMqInterceptorRegistrar.getConsumer(), and its id is the ordinal of its
 * FastInterceptorClassRegistry.Id constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class RabbitMqConsumerInterceptor extends AbstractInterceptor {

    /**
     * Fixed at class load from the enum ordinal, so reordering the enum changes this id.
     */
    private static final int interceptorId = FastInterceptorClassRegistry.Id.RabbitMqConsumerInterceptor.ordinal();
    private static final String name = "";

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    
    @Override
    protected BTLookup createEntryPoint() {
        // Each call returns whatever the registrar's getConsumer gives.
        return RabbitMqInterceptorRegistrar.getConsumer();
    }

    @Override
    public String getName() {
        return name;
    }
    
    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public TransactionEntryPointType getEntryPointType() {
        return TransactionEntryPointType.JMS;
    }

}
