package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Told by an {@link InterceptorBinding} when a class that it instruments starts and ends loading; it may refuse
 * the load by throwing a {@link CircularLoadException}.
 */
public interface JdbcConfigHolder {

    void markLoading(String className, ClassLoader loader, InterceptorBinding binding);

    void beginLoad(String className, ClassLoader loader, InterceptorBinding binding) throws CircularLoadException;
}
