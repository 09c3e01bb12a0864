package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

/**
 * JAX-RS dispatch whose resource arguments are read through the application's own class loader.
 */
public class JaxRsExitInterceptor extends JaxRsEntryInterceptor {

    @Override
    protected HttpRequestContext createContext() {
        return new ClassLoaderJaxRsCallContext();
    }
}
