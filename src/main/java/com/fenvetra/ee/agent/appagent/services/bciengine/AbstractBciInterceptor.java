package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;

/**
 * Base of the agent's own fast interceptors; it also holds switches that the engine's classes read and flip.
 */
public abstract class AbstractBciInterceptor extends AFastMethodInterceptor {

    public static volatile int singleShot;

    public static volatile int guard;

    public static volatile int debugFlag;

    public static volatile int controlFlag;
}
