package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the entry point of Axis web services: {@link AxisServiceInterceptor} on the service handler that
 * invokes a SOAP service with its message context.
 */
public class WebServiceRegistrar {
    private static final Logger logger = Logger.getLogger(WebServiceRegistrar.class);

    public static final String AXIS_SERVICE_CLASS = "org.apache.axis.handlers.soap.SOAPService";
    public static final String AXIS_SERVICE_METHOD = "invoke";

    private final PojoInterceptorRegistrar registrar;

    public WebServiceRegistrar(InstrumentationContext instrumentationContext, SnapshotContext snapshotContext) {
        this.registrar = new PojoInterceptorRegistrar(logger, instrumentationContext);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AxisServiceInterceptor());
    }

    public void install() {
        try {
            registrar.begin();
            MethodMatcher matcher = new MethodMatcher(AXIS_SERVICE_CLASS,
                    new StringMatch(StringMatchType.EQUALS, AXIS_SERVICE_METHOD));
            registrar.addRule(new InterceptorBinding(matcher, AxisServiceInterceptor.class));
            registrar.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + ": the Axis web service rules were not installed");
        }
    }
}
