package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A batch of interceptor bindings that a monitor adds straight to the instrumentation registry:
 * the bindings present when the batch starts are remembered, and applying the batch hands the
 * instrumentation engine those added since.
 */
public class InterceptorSettings {
    private final InstrumentationContext context;
    private final Set<InterceptorBinding> initial;

    public InterceptorSettings(InstrumentationContext context) {
        this.context = context;
        this.initial = new HashSet<InterceptorBinding>(context.getRegistry().getBindings());
    }

    public List<InterceptorBinding> getAddedBindings() {
        List<InterceptorBinding> added = new ArrayList<InterceptorBinding>();
        for (InterceptorBinding binding : context.getRegistry().getBindings()) {
            if (!initial.contains(binding)) {
                added.add(binding);
            }
        }
        return added;
    }

    public void apply() {
        List<InterceptorBinding> added = getAddedBindings();
        if (!added.isEmpty()) {
            context.applyRuleChanges(added, Collections.<InterceptorBinding>emptySet(), true);
            initial.addAll(added);
        }
    }
}
