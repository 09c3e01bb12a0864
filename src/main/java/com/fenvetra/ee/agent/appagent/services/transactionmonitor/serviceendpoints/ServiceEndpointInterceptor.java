package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

/**
 * The service endpoint resolver of the POJO entry points.
 */
public class ServiceEndpointInterceptor implements EntryPointResolver {
}
