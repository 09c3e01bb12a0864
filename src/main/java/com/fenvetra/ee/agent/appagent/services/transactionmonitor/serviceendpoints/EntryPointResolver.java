package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

public interface EntryPointResolver {
}
