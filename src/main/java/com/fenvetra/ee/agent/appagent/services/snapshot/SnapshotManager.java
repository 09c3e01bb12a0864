/*
 * Drives diagnostic-session snapshots from per-transaction SLA policies: loadConfigurations fills
 * policyStates, and a task repeating every minute runs evaluateBusinessTransactions, which checks
 * each configured transaction's slow and error percentages against its thresholds. When a
 * threshold is passed, a snapshot is written and a session is recorded in sessionStore. Later
 * calls to evaluateSnapshot look up that session's trigger and, if snapshotGate grants a permit,
 * return settings that turn snapshotting on for the request. reportPolicyFailures records sessions
 * from policy failures reported from outside, skipping transactions that are blocked or rate
 * limited.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.CallStackSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ErrorSettings;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.SnapshotGate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentKernel;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.IdGenerator;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;
import java.util.Set;

public class SnapshotManager implements SnapshotPolicyHandler {

	private static final Logger LOGGER = Logger.getLogger(unmask(toChars("")));

	/**
	 * Keyed by transaction id and filled only by loadConfigurations; a transaction with no entry
	 * is never evaluated by the periodic pass.
	 */
	private final CacheMap<Long, SnapshotConfig> policyStates;
	private final SnapshotSessionStore sessionStore;
	private final AgentKernel agentKernel;
	private final SnapshotGate snapshotGate;
	private final CallStackSettings callStackSource;
	private final ScheduledTask scheduledHandle;

	// Masked string table, decoded at class load
	private static final String[] STRINGS = {unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")), unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars(""))};

	public SnapshotManager(CallStackSettings callStackSource, AgentKernel agentKernel, Scheduler scheduler) {
		policyStates = new CacheMap<>();
		this.callStackSource = callStackSource;
		// The first run comes one minute after construction and repeats every minute after that;
		// the task holds this manager and reaches its state through the static accessors below.
		scheduledHandle = scheduler.scheduleRepeating(new SnapshotTask(this), 60000L, 60000L, AgentTimeUnit.MILLISECONDS);
		sessionStore = new SnapshotSessionStore(callStackSource);
		this.agentKernel = agentKernel;
		snapshotGate = ErrorSettings.createSnapshotGate();
	}

	/**
	 * Builds a manager with no scheduler, kernel or call-stack source, so setEnabled and the
	 * periodic pass must not be relied on with this constructor.
	 */
	public SnapshotManager(SnapshotSessionStore sessionStore, SnapshotGate snapshotGate) {
		policyStates = new CacheMap<>();
		callStackSource = null;
		scheduledHandle = null;
		this.sessionStore = sessionStore;
		agentKernel = null;
		this.snapshotGate = snapshotGate;
	}

	public void setEnabled(boolean enabled) {
		scheduledHandle.setActive(enabled);
		AgentConfiguration.getInstance().refresh();
	}

	@Override
	public SnapshotPolicy getPolicy() {
		return SnapshotPolicy.DIAGNOSTIC_SESSION;
	}

	@Override
	public void loadConfigurations(BTConfigurations btConfigurations) {
		for (Long transactionAgentId : btConfigurations.getConfigurations().keySet()) {
			SnapshotCollectionPolicy btSnapshotPolicy = btConfigurations.getConfigurations()
					.get(transactionAgentId).getPolicy();
			if (btSnapshotPolicy.isCollectSnapshotOnSLAViolationEnabled()) {
				// The limit is the snapshot count times the duration in minutes, e.g. 5 snapshots
				// over 10 minutes gives 50.
				int policyLimit = btSnapshotPolicy.getNumberOfSnapshotsToCollectOnSLAViolation()
						* btSnapshotPolicy.getOnSLAViolationSnapshotCollectionDurationInMinutes();
				SnapshotConfig config = new SnapshotConfig(policyLimit,
						btSnapshotPolicy.getOnSLAViolationSnapshotCollectionDurationInMinutes(),
						btSnapshotPolicy.getAutomaticSlowVolumePercentageThreshold(),
						btSnapshotPolicy.getAutomaticErrorVolumePercentageThreshold());
				config.setDumpEnabled(btSnapshotPolicy.isCollectOutliersOnlyOnSLAViolation());
				config.setQueueDepth(btSnapshotPolicy.getNumberOfSnapshotsToCollectOnSLAViolation());
				config.setThreadLimit(btSnapshotPolicy.getMaxAttemptsForOutliersOnSLAViolation());

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(STRINGS[9] + transactionAgentId + STRINGS[13]
							+ btConfigurations.getConfigurations().get(transactionAgentId) + STRINGS[11] + policyLimit + STRINGS[10]
							+ STRINGS[7] + btSnapshotPolicy.getOnSLAViolationSnapshotCollectionDurationInMinutes() + STRINGS[10]
							+ STRINGS[8] + btSnapshotPolicy.getAutomaticSlowVolumePercentageThreshold() + "" + STRINGS[12]
							+ btSnapshotPolicy.getAutomaticErrorVolumePercentageThreshold() + "");
				}

				// Entries are only added or replaced here, so a transaction whose SLA collection
				// is turned off keeps any entry loaded earlier.
				policyStates.put(transactionAgentId, config);
			}
		}
	}

	public void reportPolicyFailures(Map<Long, Map<Long, String[]>> policyFailures) {
		if (!SnapshotService3.trackingEnabled) {
			return;
		}

		// Unknown transactions are skipped silently, while blocked or rate-limited ones are
		// skipped with an info log, so at most one session is recorded per transaction per call.
		for (long transactionId : policyFailures.keySet()) {
			BusinessTransaction2 bt = TransactionMonitorService.getTransactionMonitor()
					.getTransaction(transactionId);

			if (bt == null) {
				continue;
			}
			if (sessionStore.isBlocked(transactionId) || sessionStore.isRateLimited(transactionId)) {
				LOGGER.info(STRINGS[47] + transactionId + STRINGS[45]);
				continue;
			}

			Map<Long, String[]> policyMap = policyFailures.get(transactionId);
			StringBuilder successCriteria = new StringBuilder();
			successCriteria.append(STRINGS[46]);
			String policyType = null;
			// The criteria text joins element 0 of every agent's array, while the policy type is
			// element 1 of whichever agent comes last in iteration order; each array needs at
			// least two elements.
			for (Long agentId : policyMap.keySet()) {
				successCriteria.append(policyMap.get(agentId)[0]).append("");
				policyType = policyMap.get(agentId)[1];
			}
			successCriteria.append("");
			LOGGER.info(STRINGS[48] + transactionId + "");

			// policyStates.get returns null for a transaction with no loaded SLA policy, and that
			// null is passed on to recordSession.
			sessionStore.recordSession(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION, bt, successCriteria.toString(), policyStates.get(transactionId),
					policyType);
		}
	}

	@Override
	public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long transactionAgentId) {
		// When the gate is blocked, no trigger is consulted and the defaults are returned at once.
		if (snapshotGate.isBlocked()) {
			return SnapshotSettings.defaults;
		}

		SnapshotTrigger trigger = sessionStore.getTrigger(transactionAgentId);
		if (trigger != null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[43] + transactionAgentId);
			}
			if (trigger.shouldSnapshot()) {
				// endCall is reached only when the trigger wants a snapshot and the gate grants a
				// permit for this id, so a refused permit leaves the trigger untouched.
				if (snapshotGate.tryAcquire(transactionAgentId)) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(STRINGS[44] + trigger.getLabel() + STRINGS[42] + trigger.getPolicy() + "");
					}
					trigger.endCall();
					return new SnapshotSettings(true, trigger.getLabel(), trigger.getPolicy(), trigger, trigger.getDescription());
				}
			}
		}
		return SnapshotSettings.defaults;
	}

	private void evaluateBusinessTransactions() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(STRINGS[6]);
		}

		if (sessionStore.isDisabled()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[5] + SnapshotService3.stateLabel + STRINGS[1]);
			}
			return;
		}

		final long timestamp = TimeUtil.now();
		Set<Long> transactionAgentIds = TransactionMonitorService.getTransactionMonitor().getTransactionIds();
		for (long transactionId : transactionAgentIds) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(STRINGS[4] + transactionId + STRINGS[3] + TimeFormatter.format(timestamp));
			}
			// Rechecked on every iteration so that a store disabled partway through the pass stops
			// the remaining transactions.
			if (sessionStore.isDisabled()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(STRINGS[5] + SnapshotService3.stateLabel + STRINGS[1]);
				}
				return;
			}

			BusinessTransaction2 businessTransaction = TransactionMonitorService.getTransactionMonitor().getTransaction(transactionId);
			Settings metric = businessTransaction.getMetrics();
			SnapshotConfig snapshotConfig = policyStates.get(transactionId);

			if (snapshotConfig != null) {
				long callCount = metric.getCallCount();
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(STRINGS[0] + transactionId + STRINGS[2] + callCount);
				}

				if (!isEligibleForSnapshot(transactionId, metric)) {
					continue;
				}

				// The slow check runs first, and the error check runs only if it did not trigger,
				// so one transaction starts at most one session per pass.
				boolean triggered = false;
				String slowFailure = checkSlowThreshold(transactionId, callCount, metric, snapshotConfig.getStackDepth(), timestamp);
				if (slowFailure != null) {
					triggerSlowSnapshot(transactionId, slowFailure, businessTransaction, snapshotConfig);
					triggered = true;
				}

				if (!triggered) {
					String errorFailure = checkErrorThreshold(transactionId, callCount, metric, snapshotConfig.getSnapshotSize(), timestamp);
					if (errorFailure != null) {
						triggerErrorSnapshot(transactionId, errorFailure, businessTransaction, snapshotConfig);
					}
				}
			}
		}
	}

	private String checkSlowThreshold(long transactionId, long callCount, Settings btMetrics, int stackDepth, long now) {
		if ((callCount == 0) || (stackDepth == 0)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(STRINGS[18] + callCount + STRINGS[10] + STRINGS[49] + stackDepth + "");
			}
			return null;
		}

		// Slow, very slow and stalled calls all count toward the slow percentage. A total above
		// the call count means the metrics disagree, so the check gives up instead of producing a
		// percentage over 100.
		long slowCount = btMetrics.getSlowCount() + btMetrics.getVerySlowCount() + btMetrics.getStallCount();
		if (slowCount > callCount) {
			LOGGER.warn(STRINGS[52] + slowCount + STRINGS[10] + STRINGS[22] + callCount + STRINGS[20]);
			return null;
		}
		Float errPercentage = ((float) slowCount / (float) callCount) * 100;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(STRINGS[17] + transactionId + "");
			LOGGER.debug(STRINGS[28] + callCount + STRINGS[53] + slowCount + STRINGS[10] + STRINGS[51] + errPercentage.intValue() + STRINGS[10] + STRINGS[56] + stackDepth + "");
		}

		// The percentage is truncated before a strict comparison; e.g. 45 slow calls out of 200 is
		// 22.5, truncated to 22, which triggers for a threshold of 20 but not for 22. A threshold
		// of 0 disables the check through the guard above.
		if (errPercentage.intValue() > stackDepth) {
			LOGGER.info(STRINGS[16] + transactionId + STRINGS[55] + STRINGS[30] + callCount + STRINGS[54] + slowCount + "");
			return errPercentage.intValue() + STRINGS[21] + slowCount + "" + callCount + STRINGS[50] + TimeFormatter.formatDuration(now) + STRINGS[23];
		}
		return null;
	}

	private String checkErrorThreshold(long transactionId, long callCount, Settings btMetrics, int snapshotSize, long now) {
		if ((callCount == 0) || (snapshotSize == 0)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[18] + callCount + STRINGS[10] + STRINGS[31] + snapshotSize + "");
			}
			return null;
		}

		long errCount = btMetrics.getErrorCount();
		if (errCount > callCount) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.warn(STRINGS[15] + errCount + STRINGS[10] + STRINGS[22] + callCount + STRINGS[20]);
			}
			return null;
		}
		Float errPercentage = (errCount / (float) callCount) * 100;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(STRINGS[17] + transactionId + "");
			LOGGER.debug(STRINGS[28] + callCount + "" + STRINGS[19] + errCount + "" + STRINGS[25] + errPercentage + STRINGS[26] + STRINGS[27] + snapshotSize + "");
		}

		// Same truncation and strict test as the slow check; e.g. 7 errors in 50 calls is 14
		// percent, which triggers only for thresholds of 13 or less.
		if (errPercentage.intValue() > snapshotSize) {
			LOGGER.info(STRINGS[16] + transactionId + STRINGS[14] + STRINGS[30] + callCount + STRINGS[24] + errCount + "");
			return errPercentage.intValue() + STRINGS[21] + errCount + "" + callCount + STRINGS[29] + TimeFormatter.formatDuration(now) + STRINGS[23];
		}
		return null;
	}

	/**
	 * Checks run in order: caller info must exist, the call count must reach the monitor's maximum
	 * chain length, and the store must report the transaction as neither blocked nor rate limited.
	 */
	private boolean isEligibleForSnapshot(long transactionId, Settings btMetrics) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(STRINGS[39] + transactionId + "");
		}
		if (btMetrics.getCallerInfo() == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[38]);
			}
			return false;
		}
		if (btMetrics.getCallCount() < TransactionMonitorService.getTransactionMonitor().getMaxChainLength()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(STRINGS[36] + btMetrics.getCallCount() + STRINGS[10] + STRINGS[35] + TransactionMonitorService.getTransactionMonitor().getMaxChainLength()
						+ "");
			}
			return false;
		}
		if (sessionStore.isBlocked(transactionId)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[37]);
			}
			return false;
		}
		if (sessionStore.isRateLimited(transactionId)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(STRINGS[34]);
			}
			return false;
		}
		return true;
	}

	private void triggerSlowSnapshot(long agentId, String criteria, BusinessTransaction2 businessTransaction, SnapshotConfig config) {
		String fullDescription = STRINGS[40] + criteria;

		LOGGER.info(STRINGS[41] + agentId + "");
		long now = TimeUtil.now();
		// The same id goes to the written snapshot and the recorded session, linking the two.
		String sessionId = generateSessionId();
		SnapshotWriter.writeSlowSnapshot(agentKernel, agentId, config, fullDescription, now, sessionId);

		sessionStore.recordSession(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION, businessTransaction, criteria, config, sessionId);
	}

	private void triggerErrorSnapshot(long agentId, String criteria, BusinessTransaction2 businessTransaction, SnapshotConfig config) {
		String fullDescription = STRINGS[32] + criteria;
		long now = TimeUtil.now();
		String sessionId = generateSessionId();
		SnapshotWriter.writeErrorSnapshot(agentKernel, agentId, config, fullDescription, now, sessionId);

		LOGGER.info(STRINGS[33] + agentId + "");
		sessionStore.recordSession(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION, businessTransaction, criteria, config, sessionId);
	}

	private String generateSessionId() {
		return IdGenerator.generate();
	}

	public String findSessionName(long businessTransactionId) {
		return getSnapshotKey(businessTransactionId);
	}

	@SuppressWarnings("unchecked")
	public void applyOverrides(Map overrides) {
		reportPolicyFailures((Map<Long, Map<Long, String[]>>) overrides);
	}

	/**
	 * Returns the description of the active session trigger for this id, or null when the store
	 * has none.
	 */
	public String getSnapshotKey(long invocationId) {
		SnapshotTrigger trigger = sessionStore.getTrigger(invocationId);
		if (trigger != null) {
			return trigger.getDescription();
		}
		return null;
	}

	/**
	 * Package-level accessors let SnapshotTask reach the private store, evaluation pass and logger
	 * without widening their visibility.
	 */
	static SnapshotSessionStore getSessionStore(SnapshotManager manager) {
		return manager.sessionStore;
	}

	static void runEvaluation(SnapshotManager manager) {
		manager.evaluateBusinessTransactions();
	}

	static Logger getLogger() {
		return LOGGER;
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		// Only one-character strings have their character XORed with a fixed value before
		// unmasking; longer strings pass through unchanged.
		if (cs.length == 1) {
			cs[0] ^= 0x69;
		}
		return cs;
	}

	private static String unmask(char[] cs) {
		int length = cs.length;
		char[] cs1 = cs;
		// Rewrites the given array in place, XORing each character with one of five keys picked by
		// its index modulo 5, and returns the interned result.
		for (int i1 = 0; (length = length) > i1; i1++) {
			char[] cs2 = cs1;
			int i2 = i1;
			char c = cs2[i2];
			int i3;
			switch (i1 % 5) {
				case 0:
					i3 = 56;
					break;
				case 1:
					i3 = 55;
					break;
				case 2:
					i3 = 74;
					break;
				case 3:
					i3 = 94;
					break;
				default:
					i3 = 105;
					break;
			}
			cs2[i2] = (char) (c ^ i3);
		}
		return new String(cs1).intern();
	}
}
