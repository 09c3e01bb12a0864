/*
 * Holds the state of one business-transaction request: its built BTInfoResponse, timing, error
 * flag, snapshot settings, and the stopped, callGraphAdded and sampled flags that
 * BtInfoCache.finishContext reads through static accessors. buildBtInfo attaches any pending
 * call-graph request from ProxyAgentBase before it builds the response. addCallGraph turns a call
 * graph into a snapshot candidate, fills in its properties and hands the transaction context to
 * TransactionMonitorService.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyAgentBase;
import com.fenvetra.ee.agent.appagent.services.snapshot.AgentFlags;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph;
import com.fenvetra.ee.util.EnumUtils;

public class BtInfoContext
{
	private PHPAgentProtobufs.BTInfoResponse btInfo;
	private long timestamp;
	private boolean active;
	private long requestId;
	private long elapsedTime;
	private boolean error;
	/**
	 * setSnapshotConfig can replace this with null, in which case startSnapshot logs an error and
	 * no snapshot is made.
	 */
	private SnapshotSettings snapshotConfig = SnapshotSettings.defaults;
	private boolean stopped;
	private boolean callGraphAdded;
	private boolean sampled;
	/**
	 * Static and not synchronized, so every context and BtInfoCache share this one flag.
	 */
	public static boolean fastPathEnabled;
	private static final String[] strings;

	static {
		String[] decoded = new String[7];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		strings = decoded;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public void setActive(boolean val) {
		this.active = val;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public PHPAgentProtobufs.BTInfoResponse getBtInfo()
	{
		return this.btInfo;
	}

	/**
	 * The call-graph request is added before build, so both the stored btInfo and the return value
	 * carry it. Each call replaces the previous btInfo.
	 */
	public PHPAgentProtobufs.BTInfoResponse buildBtInfo(PHPAgentProtobufs.BTInfoResponse.Builder builder) {
		PHPAgentProtobufs.ProcessCallGraphRequest callGraph = ProxyAgentBase.getInstance().buildCallGraphRequest();

		if (callGraph != null) {
			builder.setProcessCallGraphReq(callGraph);
		}
		this.btInfo = builder.build();
		return this.btInfo;
	}

	public void setIdAndSampled(long requestId, boolean sampled)
	{
		this.requestId = requestId;
		this.sampled = sampled;
	}

	public long getRequestId() {
		return this.requestId;
	}

	public boolean isError() {
		return this.error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public long getElapsedTime() {
		return this.elapsedTime;
	}

	public void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public void setSnapshotConfig(SnapshotSettings snapshotConfig) {
		this.snapshotConfig = snapshotConfig;
	}

	public void setStopped(boolean stoppedVal) {
		this.stopped = stoppedVal;
	}

	/**
	 * When no candidate is created, callGraphAdded stays false, and finishContext will then
	 * persist a snapshot once the context is stopped.
	 */
	public void addCallGraph(TransactionContext2 ctx, CallGraph callGraph, AgentFlags agentFlags, String btName, String postData, String dbQueryData, TransactionData transactionData, int totalTime)
	{
		Candidate candidate = startSnapshot(ctx, agentFlags);
		if (candidate == null) {
			return;
		}
		candidate.setCallGraph(callGraph);

		// The root's own time wins when it exists. With no root and a totalTime of 350, the
		// candidate gets 350 ms.
		int timeSpent = 0;
		if ((callGraph != null) && (callGraph.getRoot() != null)) {
			timeSpent = callGraph.getRoot().getTimeSpentInMilliSec();
		}
		else {
			timeSpent = totalTime;
		}

		candidate.setTimeSpent(timeSpent);
		TransactionMonitor.registerContext(ctx);
		candidate.getSnapshotData().getTransactionData().add(transactionData);
		candidate.addProperty(strings[5], btName);
		if (postData != null) {
			// The assertions only run with -ea, so callers are expected to pass null rather than
			// an empty string.
			assert (!postData.isEmpty());
			candidate.addProperty(strings[3], postData);
		}
		if (dbQueryData != null) {
			assert (!dbQueryData.isEmpty());
			candidate.addProperty(strings[4], dbQueryData);
		}
		TransactionMonitorService.getInstance().process(ctx);

		// Set only after every step above has completed, so an exception earlier leaves it false.
		this.callGraphAdded = true;
	}

	/**
	 * The null-config branch reads btInfo for its log message, so buildBtInfo is expected to have
	 * run first.
	 */
	private Candidate startSnapshot(TransactionContext2 ctx, AgentFlags agentFlags) {
		if (this.snapshotConfig == null) {
			BtInfoCache.logger.error(strings[0] + this.btInfo.getRequestID() + strings[1] + this.btInfo.getMessageID());
			return null;
		}
		if (this.snapshotConfig.getEnabled()) {
			// The candidate is registered on ctx before its tag and state are copied from the
			// settings.
			Candidate candidate = ctx.createCandidate(getSnapshotName(this.snapshotConfig), this.snapshotConfig.getValue(), BtInfoCache.getSnapshotService(), agentFlags);

			ctx.setCandidate(candidate);
			candidate.setTag(this.snapshotConfig.getTag());
			candidate.setState(this.snapshotConfig.getState());

			return candidate;
		}

		if (BtInfoCache.logger.isDebugEnabled()) {
			BtInfoCache.logger.debug(strings[2]);
		}
		return null;
	}

	/**
	 * Returns a fixed name when SnapshotNameRules.usesFixedName accepts the settings, and
	 * otherwise the policy's name from EnumUtils.
	 */
	private static String getSnapshotName(SnapshotSettings config)
	{
		if (SnapshotNameRules.usesFixedName(config))
			return strings[6];
		return EnumUtils.toName(config.getPolicy(), config.getPolicy());
	}

	/**
	 * These package-level static accessors let BtInfoCache read the flags without public getters.
	 */
	static boolean isStopped(BtInfoContext btInfoContext)
	{
		return btInfoContext.stopped;
	}

	static boolean isCallGraphAdded(BtInfoContext btInfoContext) {
		return btInfoContext.callGraphAdded;
	}

	static boolean isSampled(BtInfoContext btInfoContext) {
		return btInfoContext.sampled;
	}

	// Decodes an XOR-masked string constant.
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 60;
					break;
				case 1:
					key = 108;
					break;
				case 2:
					key = 71;
					break;
				case 3:
					key = 57;
					break;
				default:
					key = 22;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
