/*
 * Implements the on-demand snapshot policy with one SnapshotSettings instance, built when the
 * class loads and handed to every qualifying transaction; configuration loading does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * Implementation of the on-demand snapshot policy.
 */
public class OnDemandSnapshotPolicy implements SnapshotPolicyHandler {

	/**
	 * The same instance goes to every call that qualifies, so callers share one object instead of
	 * getting a new one each time.
	 */
	private static final SnapshotSettings onDemandResult;
	private static final String RESULT_LABEL;

	// Label is stored masked and decoded at class load
	static {
		char[] cs = "".toCharArray();
		int length = cs.length;
		char[] cs1 = cs;
		// Each character is XORed with one of five keys, chosen by its index modulo 5, and the
		// array is rewritten in place before it is turned into the interned label.
		for (int i = 0; (length = length) > i; i++) {
			char[] cs2 = cs1;
			int i1 = i;
			char c = cs2[i1];
			int i2;
			switch (i % 5) {
				case 0:
					i2 = 48;
					break;
				case 1:
					i2 = 6;
					break;
				case 2:
					i2 = 62;
					break;
				case 3:
					i2 = 106;
					break;
				default:
					i2 = 121;
					break;
			}
			cs2[i1] = (char) (c ^ i2);
		}
		String s = new String(cs1).intern();
		int i = length;
		RESULT_LABEL = s;
		onDemandResult = new SnapshotSettings(true, RESULT_LABEL);
	}

	@Override
	public SnapshotPolicy getPolicy() {
		return SnapshotPolicy.ON_DEMAND;
	}

	@Override
	public void loadConfigurations(BTConfigurations configurations) {
		// no-op
	}

	@Override
	public SnapshotSettings evaluateSnapshot(TransactionContext2 context, long transactionAgentId) {
		// The id test runs first, so an id of 0 or below returns the defaults without touching
		// context, and context is only asked about eligibility for positive ids.
		return (transactionAgentId > 0) && context.isSnapshotEligible() ? onDemandResult : SnapshotSettings.defaults;
	}

}
