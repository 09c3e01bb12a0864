package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Bound to the methods that run a custom asynchronous activity on another thread: the run tracker
 * continues there the transaction that left its hand-off on the invoked object and ends it when
 * the method returns.
 */
public class TransactionEndInterceptor extends ForkingThreadRunTrackerInterceptor {
    public static int mode;

    @Override
    public int getInterceptorId() {
        return InterceptorIds.of(getClass());
    }
}
