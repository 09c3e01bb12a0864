package com.fenvetra.ee.agent.appagent.services.bciengine;

/**
 * Base of fast interceptors, under the name that its subclasses extend.
 */
public abstract class FastInterceptorBase extends AbstractBciInterceptor {
}
