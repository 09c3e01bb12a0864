package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * An information provider that is registered as a managed bean.
 */
public interface ManagedInfoProvider extends MonitorInfoProvider {
}
