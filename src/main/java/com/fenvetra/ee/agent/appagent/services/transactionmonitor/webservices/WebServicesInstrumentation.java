package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassInterfaceMatch;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.MethodMatcher;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.util.org.apache.log4j.Logger;

/**
 * Installs the WebLogic web service interceptors: {@link WlsJaxrpcInterceptor} on the JAX-RPC handlers that
 * receive a request and {@link WlsHttpCorrelationInterceptor} on the connect of WebLogic's HTTP connections.
 */
public class WebServicesInstrumentation {
    private static final Logger logger = Logger.getLogger(WebServicesInstrumentation.class);

    public static final String JAXRPC_HANDLER_INTERFACE = "javax.xml.rpc.handler.Handler";
    public static final String JAXRPC_REQUEST_METHOD = "handleRequest";
    public static final String WLS_CONNECTION_CLASS = "weblogic.net.http.HttpURLConnection";
    public static final String WLS_CONNECT_METHOD = "connect";

    private final PojoInterceptorRegistrar registrar;

    public WebServicesInstrumentation(InstrumentationContext instrumentationContext,
            SnapshotContext snapshotContext) {
        this.registrar = new PojoInterceptorRegistrar(logger, instrumentationContext);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WlsJaxrpcInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new WlsHttpCorrelationInterceptor());
    }

    public void instrument() {
        try {
            registrar.begin();
            ClassInterfaceMatch handlerMatch = new ClassInterfaceMatch(JAXRPC_HANDLER_INTERFACE,
                    new StringMatch(StringMatchType.EQUALS, JAXRPC_REQUEST_METHOD));
            registrar.addRule(new InterceptorBinding(handlerMatch, WlsJaxrpcInterceptor.class));
            MethodMatcher connectMatch = new MethodMatcher(WLS_CONNECTION_CLASS,
                    new StringMatch(StringMatchType.EQUALS, WLS_CONNECT_METHOD));
            registrar.addRule(new InterceptorBinding(connectMatch, WlsHttpCorrelationInterceptor.class));
            registrar.commit();
        } catch (BciEngineException2 e) {
            e.log(logger, getClass().getSimpleName() + ": the WebLogic web service rules were not installed");
        }
    }
}
