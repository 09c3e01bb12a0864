package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.BciEngineException2;
import com.fenvetra.ee.agent.appagent.services.bciengine.PendingClass;
import com.fenvetra.ee.agent.appagent.services.bciengine.RetransformRequest;

/**
 * An engine that retransforms loaded classes for retransformation requests.
 */
public interface BciEngine {

    void retransformLoaded(RetransformRequest request, Class<?>... classes) throws BciEngineException2;

    void applyRules(PendingClass[] pendingClasses) throws BciEngineException2;
}
