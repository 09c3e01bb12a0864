package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-thread pool of reusable invocations.
 */
class InvocationPoolLocal extends ThreadLocal<List<PooledInvocation>> {

    @Override
    protected List<PooledInvocation> initialValue() {
        return new ArrayList<PooledInvocation>();
    }
}
