/*
 * Entry-point interceptor that reports JMS as its entry type. Its business-transaction lookup
 * comes from a RabbitMqInterceptorRegistrar accessor, and its id is the ordinal of the
 * SpringAmqpConsumerInterceptor constant in FastInterceptorClassRegistry.Id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BTLookup;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.RabbitMqInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AbstractInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;

public class SpringAmqpConsumerInterceptor extends AbstractInterceptor {
    private static final String name = "";
     /**
      * Depends on enum declaration order, because ordinal() reflects position.
      */
     private static final int interceptorId = FastInterceptorClassRegistry.Id.SpringAmqpConsumerInterceptor.ordinal();

    @Override
    public int getInterceptorId() {
        return interceptorId;
    }
    
    @Override
    protected BTLookup createEntryPoint() {
        return RabbitMqInterceptorRegistrar.getProducer();
    }

    @Override
    public String getName() {
        // getName and getDescription return the same constant.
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
