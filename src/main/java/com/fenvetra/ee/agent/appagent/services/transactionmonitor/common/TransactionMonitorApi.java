package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Starting, joining and ending transactions which cross threads or tiers,
 * keyed by their correlation context or by a correlation name.
 */
public interface TransactionMonitorApi {
}
