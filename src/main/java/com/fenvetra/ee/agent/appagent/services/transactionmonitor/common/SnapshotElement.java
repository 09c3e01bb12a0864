package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * A part of what a snapshot reports about its request: the request itself,
 * the summary, the service metadata or an attachment of the transaction.
 * It fills its data into the request segment that sends the snapshot.
 */
public interface SnapshotElement extends TransactionData {
}
