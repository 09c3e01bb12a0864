package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformRule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.controller.api.dto.CustomLoggerDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.spi.Scheduler;
import org.junit.jupiter.api.Test;

import static com.fenvetra.ee.agent.appagent.services.transactionmonitor.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class CustomLoggerInterceptorTest {

    private static InterceptorBinding binding(POJOMethodDefinition method) {
        CustomLoggerDefinition definition = new CustomLoggerDefinition();
        definition.setDefinition(method);
        definition.setMethodParamExceptionIndex(0);
        InterceptorBinding binding = new InterceptorBinding(new TransformRule(), CustomLoggerInterceptor.class);
        binding.addExtension(new CustomLoggerListener(definition));
        return binding;
    }

    @Test
    void aLaterDefinitionThatMatchesTheCallStillLogsTheError() {
        InterceptorRegistry registry = new InterceptorRegistry();
        TransactionMonitorService.getTransactionMonitor().init(null, stub(AgentContext.class, new AggregatorProvider()),
                null, null, stub(IConfigManager.class, null), stub(InstrumentationContext.class, registry),
                stub(Scheduler.class, null));
        MethodInvocationDataGathererConfig tenant = new MethodInvocationDataGathererConfig();
        tenant.setGathererType("tenant");
        MethodInvocationDataMatchCondition onlyTenantA = new MethodInvocationDataMatchCondition();
        onlyTenantA.setMethodDataGathererConfig(tenant);
        onlyTenantA.setMatch(new StringMatch(StringMatchType.EQUALS, "a"));
        POJOMethodDefinition tenantA = new POJOMethodDefinition();
        tenantA.setMatchConditions(new MethodInvocationDataMatchCondition[] { onlyTenantA });
        int methodId = registry.registerMethod("AuditLog", "failure", "(Ljava/lang/Throwable;)V",
                new InterceptorBinding[] { binding(tenantA), binding(new POJOMethodDefinition()) });

        assertNotNull(new CustomLoggerInterceptor().testLog(null, "AuditLog.failure", null, "AuditLog", "failure",
                new Object[] { new IllegalStateException("write failed") }, methodId));
    }
}
