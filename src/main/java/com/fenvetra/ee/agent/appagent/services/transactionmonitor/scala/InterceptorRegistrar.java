package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;

/**
 * Adds the Scala actor and consumer rules to a registrar.
 */
final class InterceptorRegistrar {

    private InterceptorRegistrar() {
    }

    static void register(PojoInterceptorRegistrar engine) {
        for (InterceptorBinding binding : ScalaDiscoveryRules.HTTP_RULES.getBindings()) {
            engine.addBinding(binding);
        }
    }
}
