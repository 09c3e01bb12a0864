package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

import java.util.List;

/**
 * Provides interceptor bindings read from a rules file.
 */
public interface InterceptorRuleProvider {

    List<InterceptorBinding> getRules();
}
