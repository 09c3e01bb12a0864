/*
 * Builds the SnapshotInfo for a snapshotted transaction from its TransactionContext2 and business
 * transaction, and maps snapshot policy ids to display names. createSnapshotInfo copies timing,
 * thread, error and exit-call data. For a finished transaction with a trigger, it then writes a
 * description from the winning candidate's policy and the trigger, using policyName for the policy
 * text. POLICY_NAMES is filled once in the static initializer and only read after that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernelLoader;
import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates snapshot info from transaction contexts and resolves
 * user friendly snapshot policy names.
 *
 */
public class SnapshotPolicyResolver {

	static final Logger log = Logger.getLogger(decode(toChars("")));
	
	private static final String[] MESSAGES = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))
	};

	/**
	 * Keys are the toString forms of SnapshotPolicy values, the same form compared against
	 * Candidate.getPolicy below.
	 */
	private static final Map<String, String> POLICY_NAMES;
	static {
		POLICY_NAMES = new HashMap<>();
		POLICY_NAMES.put(SnapshotPolicy.SLA_FAILURE.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.TIME_SAMPLING.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.ERROR_SAMPLING.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.STALL_SAMPLING.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.OCCURRENCE_SAMPLING.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.ON_DEMAND.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.HOTSPOT.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.HOTSPOT_LEARN.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.APPLICATION_STARTUP.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.SLOW_DIAGNOSTIC_SESSION.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.ERROR_DIAGNOSTIC_SESSION.toString(), decode(toChars("")));
		POLICY_NAMES.put(SnapshotPolicy.POLICY_FAILURE_DIAGNOSTIC_SESSION.toString(), decode(toChars("")));
        POLICY_NAMES.put(SnapshotPolicy.DIAGNOSTIC_SESSION.toString(), decode(toChars("")));
        POLICY_NAMES.put(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString(), decode(toChars("")));
	}

	/**
	 * Creates snapshot info for the given transaction context and
	 * business transaction.
	 *
	 * @param txCtx the transaction context
	 * @param txInfo the business transaction
	 * @return the snapshot info
	 */
	public static SnapshotInfo createSnapshotInfo(TransactionContext2 txCtx, BusinessTransaction2 txInfo) {
		boolean flowControl = TransactionMonitor.flowControl;
		SnapshotInfo info = new SnapshotInfo(txInfo, txCtx.getRequestGuid(), txCtx.getSnapshotTrigger());
		SnapshotInfoHelper.populate(txCtx, txInfo, info);
		info.setStartTime(txCtx.getStartTime());
		info.setEntryPointName(txCtx.getRequestContext().getEntryPoint().getName());
		info.setRequestUri(txCtx.getRequestContext().getRequestUri());
		// The thread is looked up through the kernel; if none is found, the thread id and name
		// stay unset.
		Thread thread = AgentKernelLoader.getInstance().getThread(txCtx);
		if (thread != null) {
			info.setThreadId(String.valueOf(StackTraceCapture.getThreadId(thread)));
			info.setThreadName(StackTraceCapture.getThreadName(thread));
		}
		info.setElapsedTime(txCtx.getElapsedTime());
		info.setErrorDetails(txCtx.getErrorDetails());
		info.setExitCalls(txCtx.getExitCalls());
		// Only a finished transaction, one with an end time, gets the end time, the stall marking
		// and a description.
		if (txCtx.getEndTime() != null) {
			info.setEndTime(txCtx.getEndTime());
			if (txCtx.getStall() != null) {
				info.setUserExperience(RequestUserExperience.STALL);
			}
			// A finished transaction without a snapshot trigger returns here with no description
			// and no error log.
			if (txCtx.getSnapshotTrigger() == null) {
				return info;
			}
			StringBuilder builder = new StringBuilder();
			Candidate candidate = txCtx.getCandidate();
			if (candidate != null) {
				// The lowercase copy is used only for the substring test; the equality tests
				// compare the original policy id.
				String policy = candidate.getPolicy().toLowerCase();
				// In-flight slow-session candidates add no policy text, so their description is
				// just the trigger.
				if (!candidate.getPolicy().equals(SnapshotPolicy.INFLIGHT_SLOW_SESSION.toString())) {
					// Sampling policies start with the candidate's sampling detail; a
					// TIME_SAMPLING candidate with flowControl false gives detail + MESSAGES[1] +
					// trigger.
					if (policy.contains(MESSAGES[4]) || candidate.getPolicy().equals(SnapshotPolicy.OCCURRENCE_SAMPLING.toString())
							|| candidate.getPolicy().equals(SnapshotPolicy.TIME_SAMPLING.toString())) {
						builder.append(candidate.getSamplingDetail()).append(MESSAGES[1]);
						if (flowControl) {
							builder.append("").append(policyName(candidate.getPolicy())).append(MESSAGES[0]);
						}
					} else {
						// policyName returns null for an id that is not in POLICY_NAMES, and
						// StringBuilder then appends the text "null".
						builder.append("").append(policyName(candidate.getPolicy())).append(MESSAGES[0]);
					}
				}
			}
			builder.append(txCtx.getSnapshotTrigger());
			info.setDescription(builder.toString());
			if (!flowControl) {
				return info;
			}
		}
		// Reached for a transaction without an end time, or when flowControl is true. The context
		// and the partly filled info are logged at error level with a new Throwable that records
		// the caller's stack, and info is still returned.
		log.error(MESSAGES[2] + txCtx + MESSAGES[3] + info, new Throwable());
		return info;
	}
	
	/**
	 * A user friendly method for resolving policy names from
	 * the snapshot policy identifier string.
	 * 
	 * @param policyId the snapshot policy identifier
	 * @return the policy name, or null if the identifier is not known
	 */
	public static String policyName(String policyId) {
		return POLICY_NAMES.get(policyId);
	}

	/**
	 * A one-character input is XORed with 0x19 before decode applies its per-position key.
	 */
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x19;
		}
		return chars;
	}

	// Decodes an XOR-masked string constant.
	private static String decode(char[] chars) {
		// The key cycles through five values by index modulo 5; for example, index 3 uses 31. The
		// array is changed in place and the result is interned.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 111;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 121;
					break;
				case 3:
					key = 31;
					break;
				default:
					key = 25;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
