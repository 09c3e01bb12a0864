package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An entry point interceptor that a configurer binds to the methods its match rules select; each
 * subclass has its own interceptor id and starts a POJO business transaction for the call.
 */
public abstract class MatchedEntryInterceptor extends EntryPointInterceptorBase {

    @Override
    public int getInterceptorId() {
        return InterceptorIds.of(getClass());
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return getClass().getName();
    }
}
