package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.BaseInterceptorMatchKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InstrumentationContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Binds custom match point rules to their interceptors through the instrumentation service: rules are added as
 * interceptor bindings, and the classes already loaded are instrumented when the bindings are checked.
 */
public class MatchPointRuleHandler {

    private final Logger logger;
    private final InstrumentationContext service;
    private final List<InterceptorBinding> pending = new ArrayList<InterceptorBinding>();

    public MatchPointRuleHandler(Logger logger, InstrumentationContext service) {
        this.logger = logger;
        this.service = service;
    }

    public void validate() throws BindingException {
        if (service == null) {
            throw new BindingException(MatchPointRuleHandler.class.getSimpleName() + ": no instrumentation service");
        }
        if (!service.isEnabled()) {
            throw new BindingException(MatchPointRuleHandler.class.getSimpleName() + ": instrumentation is disabled");
        }
    }

    public synchronized void addRule(BaseInterceptorMatchKey key) {
        InterceptorBinding binding = new InterceptorBinding(key.getMatchRule(), key.getInterceptorClass());
        binding.addExtension(key.getContext());
        service.getRuleRegistry().addRule(binding);
        pending.add(binding);
        if (logger.isDebugEnabled()) {
            logger.debug("match point rule added: " + binding);
        }
    }

    /**
     * Instruments the loaded classes that the rules added since the last check apply to.
     */
    public synchronized void checkBindings() throws BindingException {
        if (pending.isEmpty()) {
            return;
        }
        List<InterceptorBinding> added = new ArrayList<InterceptorBinding>(pending);
        pending.clear();
        try {
            service.applyRuleChanges(added, Collections.<InterceptorBinding>emptyList(), true);
        } catch (RuntimeException e) {
            throw new BindingException(MatchPointRuleHandler.class.getSimpleName() + ": " + added.size()
                    + " rules not applied", e);
        }
    }
}
