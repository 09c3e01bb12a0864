package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Provides interceptor bindings read from a rules file.
 */
public interface InterceptorRuleProvider {
}
