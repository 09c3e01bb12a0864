package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

final class ReentrancyGuardThreadLocal extends ThreadLocal<ReentrancyGuard> {
    private final FastMethodInterceptorDelegatorImpl owner;

    ReentrancyGuardThreadLocal(FastMethodInterceptorDelegatorImpl owner) {
        this.owner = owner;
    }

    @Override
    protected ReentrancyGuard initialValue() {
        return new ReentrancyGuard();
    }
}
