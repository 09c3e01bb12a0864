package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.PojoInterceptorRegistrar;

/**
 * Registers the instances of the Scala and Akka interceptors that the Scala rules bind by class, in the order
 * the rules are added: the core rules first, then the Akka remoting rules, then the rules added last. The core
 * step starts the registrar's batch from the rules applied so far; the final step takes the Java Play rule out
 * of it, which is added again only while Java Play is enabled.
 */
final class MBeanManager {

    private MBeanManager() {
    }

    static void registerCoreRules(PojoInterceptorRegistrar ruleManager) {
        ruleManager.beginRegistration();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ServletInterceptorRule());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaExitPointInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new ReflectiveCallbackInterceptor());
    }

    static void registerCustomRules(PojoInterceptorRegistrar ruleManager) {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaRemoteCorrelationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Akka220RemoteProtocolDecoratorInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new Akka220HeaderPropagationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MessagingInterceptorRule());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AkkaRemoteActorCorrelationInterceptor());
    }

    static void registerFinalRules(PojoInterceptorRegistrar ruleManager) {
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new AgentState());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new PlayFrameworkPojoInterceptor());
        ruleManager.getBindings().removeIf(binding -> binding.getInterceptorClass() == PlayFrameworkPojoInterceptor.class);
    }
}
