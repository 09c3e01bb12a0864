package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.Collections;
import java.util.Set;

/**
 * What a class scan found for one binding: the new bindings for the class's matching member,
 * or, for a tagged binding, only the key the class is recorded under until it is used.
 */
class MatchedRules {
    private final String entryKey;
    private final Set<InterceptorBinding> bindings;

    MatchedRules(String entryKey) {
        this.entryKey = entryKey;
        this.bindings = Collections.emptySet();
    }

    MatchedRules(Set<InterceptorBinding> bindings) {
        this.entryKey = null;
        this.bindings = bindings;
    }

    boolean isDeferred() {
        return entryKey != null;
    }

    String getEntryKey() {
        return entryKey;
    }

    Set<InterceptorBinding> getBindings() {
        return bindings;
    }
}
