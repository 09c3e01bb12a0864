package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.util.org.apache.log4j.Logger;

public class WebMethodsRuleRegistrar {
    private static final String BROKER_CLIENT_CLASS = "COM.activesw.api.client.BrokerClient";
    private static final String[] PUBLISH_METHODS = { "publish", "deliver" };

    private final Logger logger;
    private final PojoInterceptorRegistrar registrar;

    public WebMethodsRuleRegistrar(Logger logger, InstrumentationContext context) {
        this.logger = logger;
        this.registrar = new PojoInterceptorRegistrar(logger, context);
    }

    public void initialize() {
        InterceptorClassRegistryBoot.bindClass(BrokerPublishInterceptor.class.getName(), BrokerPublishInterceptor.class);
    }

    public void register() {
        try {
            this.registrar.beginRegistration();
            this.registrar.addInterceptorBinding(new InterceptorBinding(new MethodMatcher(BROKER_CLIENT_CLASS,
                    PUBLISH_METHODS), BrokerPublishInterceptor.class));
            this.registrar.completeRegistration();
        } catch (BciEngineException2 e) {
            e.log(this.logger, getClass().getSimpleName() + " could not register broker rules");
        }
    }
}
