package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractTransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Binds the Spring bean entry point interceptor to the methods that the Spring bean service
 * endpoints of the controller name, and binds them again when the endpoints or the match point
 * configuration change.
 */
public class EndpointManager {
    private static final Logger logger = Logger.getLogger(EndpointManager.class.getName());

    private final PojoInterceptorRegistrar registrar;
    private final AbstractTransactionMonitorService monitor;
    private volatile TransactionMatchPointConfig matchPointConfig;
    private volatile ServiceEndpointRegistry serviceEndpointRegistry;

    public EndpointManager(InstrumentationContext context, AbstractTransactionMonitorService monitor) {
        this.registrar = new PojoInterceptorRegistrar(logger, context);
        this.monitor = monitor;
    }

    public void setMatchPointConfig(TransactionMatchPointConfig matchPointConfig) {
        this.matchPointConfig = matchPointConfig;
    }

    public void setServiceEndpointRegistry(ServiceEndpointRegistry serviceEndpointRegistry) {
        this.serviceEndpointRegistry = serviceEndpointRegistry;
    }

    public void onMatchPointConfigChanged(TransactionMatchPointConfig matchPointConfig) {
        setMatchPointConfig(matchPointConfig);
        registerInterceptors();
    }

    public synchronized void registerInterceptors() {
        try {
            registrar.reset();
            ServiceEndpointRegistry registry = serviceEndpointRegistry;
            if (registry != null && registry.isEnabled() && registry.getCustomMatchPoints() != null) {
                for (CustomMatchPointDefinition definition : registry.getCustomMatchPoints()) {
                    addBindings(definition);
                }
            }
            registrar.apply();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + " could not bind the Spring bean service endpoints");
        }
    }

    private void addBindings(CustomMatchPointDefinition definition) {
        if (definition.getEntryPointType() != TransactionEntryPointType.SPRING_BEAN
                || !(definition.getMatchPointRule() instanceof POJOMatchRule)) {
            return;
        }
        POJOMatchRule rule = (POJOMatchRule) definition.getMatchPointRule();
        if (rule.getClassMatch() == null || rule.getMethodMatch() == null) {
            return;
        }
        for (StringMatch methodMatch : rule.getMethodMatch()) {
            registrar.addBinding(new InterceptorBinding(
                    new MethodMatcher(rule.getClassMatch().getMatchPattern(), methodMatch),
                    AbstractEntryPointInterceptor.class));
        }
    }

    public TransactionMatchPointConfig getMatchPointConfig() {
        return matchPointConfig;
    }
}
