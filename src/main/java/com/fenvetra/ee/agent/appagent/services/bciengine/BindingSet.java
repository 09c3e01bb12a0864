package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * The bindings that apply to an instrumented method.
 */
public interface BindingSet {

    InterceptorBinding[] getBindings();
}
