package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

/**
 * A registration of an interceptor, with the handler it carries.
 */
public interface InterceptorRegistration {

    InterceptorHandler getHandler();
}
