package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * What an instrumented method does for one of its bindings: the interceptor, with the hook it is configured by.
 */
public class InterceptorAction {

    private final InterceptorBinding binding;

    public InterceptorAction(InterceptorBinding binding) {
        this.binding = binding;
    }

    public InterceptorHook getHook() {
        Object data = binding.getData();
        return data instanceof InterceptorHook ? (InterceptorHook) data : null;
    }
}
