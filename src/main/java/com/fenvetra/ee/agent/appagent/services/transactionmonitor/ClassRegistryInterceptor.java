package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * The message queue entry point interceptor as the transaction configuration binds it by class
 * name: it starts a POJO business transaction for each message that a tracked queue delivers.
 */
public class ClassRegistryInterceptor extends PojoEntryPointInterceptor {
}
