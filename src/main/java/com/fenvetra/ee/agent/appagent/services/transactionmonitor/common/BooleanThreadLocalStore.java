package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.ThreadLocalStore;

/**
 * Per-thread flag which reads {@code false} until it is set.
 */
public class BooleanThreadLocalStore extends ThreadLocalStore<Boolean> {

    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
