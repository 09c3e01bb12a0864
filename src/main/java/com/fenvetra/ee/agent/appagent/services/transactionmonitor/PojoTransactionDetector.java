/*
 * Discovers POJO business transactions. It reports POJO as both the business transaction type and
 * the entry-point type, returns no matcher, and answers false from matchesRequest.
 * matchCustomDefinitions builds a new custom match point on each call, named after the invoked
 * object, with its definition taken from PojoMatchPointConfigurer. Whether discovery is enabled
 * follows the transaction monitor's monitoring switch, which is read on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomMatchPointConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InvocationBuilder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.util.DefaultValues;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collections;

public class PojoTransactionDetector
 extends BaseTransactionDiscoverer {

	// constants
	private static final Logger logger;

	static {
		// The logger name is XOR-decoded in place with the position-mod-5 keys 47, 79, 53, 11 and
		// 30, then interned.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 47
					: (i % 5 == 1 ? 79 : (i % 5 == 2 ? 53 : (i % 5 == 3 ? 11 : 30)))));
		}
		logger = Logger.getLogger(new String(chars).intern());
	}


	// constructors
	public PojoTransactionDetector(AgentContext agentContext) {
		super(agentContext);
	}

	// properties
	@Override
	protected BusinessTransactionType getTransactionType() {
		return BusinessTransactionType.POJO;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.POJO;
	}

	@Override
	protected TransactionMatcher getMatcher() {
		// With no matcher and matchesRequest always false, request matching here does not go
		// through a TransactionMatcher.
		return null;
	}

	// public methods
	@Override
	protected boolean matchesRequest(TransactionContext3 clientRequest) {
		return false;
	}

	@Override
	protected CustomMatchPointConfig matchCustomDefinitions(
			TransactionContext3 clientRequest, int matchPointId, AgentContext context,
			DetectionContext detectionContext) {
		boolean abort = PojoMatchPointConfigurer.abortFlag;
		// A fresh config starting from the default values is built per call, so returned match
		// points share no mutable state.
		CustomMatchPointConfig matchPoint = new CustomMatchPointConfig(DefaultValues.getDefault());
		// The request must be an InvocationBuilder or the cast throws ClassCastException; the name
		// set always holds exactly one entry.
		matchPoint.setNames(Collections.singleton(ClassLookup.getInvokedObjectName((InvocationBuilder) clientRequest, logger)));

		matchPoint.setDefinition(PojoMatchPointConfigurer.buildDefinition());
		if (abort) {
			AFastMethodInterceptor.toggleState = !AFastMethodInterceptor.toggleState;
		}
		return matchPoint;
	}

	@Override
	protected boolean isDiscoveryEnabled(DetectionContext detectionContext) {
		// Read on every call, so enabling or disabling monitoring takes effect without creating a
		// new detector.
		return TransactionMonitorService.getTransactionMonitor().isMonitoringEnabled();
	}
}
