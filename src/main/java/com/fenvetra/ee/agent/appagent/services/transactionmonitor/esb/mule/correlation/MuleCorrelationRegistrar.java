package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.Mule34HTTPServerCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.MuleHTTPServerCorrelationInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MuleCorrelationRegistrar {
    private static final Logger logger = Logger.getLogger(MuleCorrelationRegistrar.class.getName());

    private static final String MESSAGE_RECEIVER_CLASS = "org.mule.transport.AbstractMessageReceiver";
    private static final String PROCESS_TEMPLATE_CLASS = "org.mule.transport.http.HttpMessageProcessTemplate";
    private static final String ROUTE_EVENT_METHOD = "routeEvent";

    private final PojoInterceptorRegistrar registrar;

    public MuleCorrelationRegistrar(InstrumentationContext context) {
        this.registrar = new PojoInterceptorRegistrar(logger, context);
    }

    public void initialize() {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MuleHTTPServerCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Mule34HTTPServerCorrelationInterceptor());
    }

    public void register() {
        try {
            this.registrar.beginRegistration();
            this.registrar.addInterceptorBinding(new InterceptorBinding(new MethodMatcher(MESSAGE_RECEIVER_CLASS,
                    new StringMatch(StringMatchType.EQUALS, ROUTE_EVENT_METHOD)), MuleHTTPServerCorrelationInterceptor.class));
            this.registrar.addInterceptorBinding(new InterceptorBinding(new MethodMatcher(PROCESS_TEMPLATE_CLASS,
                    new StringMatch(StringMatchType.EQUALS, ROUTE_EVENT_METHOD)), Mule34HTTPServerCorrelationInterceptor.class));
            this.registrar.completeRegistration();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + " could not register Mule correlation rules");
        }
    }
}
