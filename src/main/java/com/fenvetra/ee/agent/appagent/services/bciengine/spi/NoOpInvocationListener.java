package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * Load listener that ignores the loads.
 */
public class NoOpInvocationListener implements JdbcConfigHolder {

    public void markLoading(String className, ClassLoader loader, InterceptorBinding binding) {
    }

    public void beginLoad(String className, ClassLoader loader, InterceptorBinding binding) {
    }
}
