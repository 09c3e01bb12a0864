package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class InterceptorSuspensionTest {

    @Test
    void suspendedInterceptorsSkipDispatchUntilResumed() {
        FastMethodInterceptorDelegatorImpl delegator = new FastMethodInterceptorDelegatorImpl();
        BaseMethodInterceptorDelegatorBoot.registerDelegator(delegator);
        try {
            BaseMethodInterceptorDelegatorBoot.disable();
            assertNotNull(delegator.safeOnMethodBegin(1, 0, this, "C", "m", new Object[0]));
        } finally {
            BaseMethodInterceptorDelegatorBoot.enable();
        }
        assertNull(delegator.safeOnMethodBegin(1, 0, this, "C", "m", new Object[0]));
    }
}
