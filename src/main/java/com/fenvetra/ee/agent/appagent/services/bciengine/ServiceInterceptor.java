package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Filter of the class loaders whose classes the engine instruments.
 */
public class ServiceInterceptor {

    private final BciEngineService service;

    public ServiceInterceptor(BciEngineService service) {
        this.service = service;
    }

    public boolean accepts(ClassLoader loader) {
        return loader != null && !service.isExcludedLoader(loader);
    }

    public boolean rejects(ClassLoader loader) {
        return !accepts(loader);
    }
}
