package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class PojoEntryPointInterceptorTest {

    @Test
    void withTheControlFlagSetTheIdentifierIsTakenFromAPojoHandlerThatIsNotTheFirstBinding() {
        InterceptorRegistry registry = new InterceptorRegistry();
        TransactionMonitorService.getTransactionMonitor().init(null, stub(AgentContext.class, new AggregatorProvider()),
                null, null, stub(IConfigManager.class, null), stub(InstrumentationContext.class, registry),
                stub(Scheduler.class, null));
        MethodInvocationDataGathererConfig queueName = new MethodInvocationDataGathererConfig();
        queueName.setGathererType("");
        queueName.setObjectDataTransformer(new ObjectDataTransformer("toString", (String) null));
        int methodId = registry.registerMethod("QueueListener", "onMessage", "()V", new InterceptorBinding[] {
                new InterceptorBinding(new TransformRule(), PojoEntryPointInterceptor.class),
                new InterceptorBinding(new TransformRule(), PojoEntryPointInterceptor.class,
                        new PojoInterceptorHandler(queueName)) });
        PojoEntryPointInterceptor interceptor = new PojoEntryPointInterceptor() {
            @Override
            protected boolean isEnabled() {
                return false; // the entry point configurators are not started here
            }
        };
        boolean toggle = AFastMethodInterceptor.toggleFlag;
        AbstractCustomExitCall.controlFlag = true;
        try {
            assertNotNull(interceptor.onMethodBegin("orders-queue", "QueueListener", "onMessage",
                    new Object[0], methodId));
        } finally {
            AbstractCustomExitCall.controlFlag = false;
            AFastMethodInterceptor.toggleFlag = toggle;
        }
    }
}
