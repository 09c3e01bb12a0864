package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BaseTransactionDiscoverer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionContext3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.CorrelationContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionEntryPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

public class EjbEntryPointInterceptor extends BaseTransactionDiscoverer {
	private static TransactionMatcher correlationStrategy;
	private static final String[] strings;
	static Logger logger;

	static {
		strings = new String[]{decode(prepare("")), decode(prepare("")), decode(prepare(""))};
		EjbEntryPointInterceptor.logger = Logger.getLogger(decode(prepare("")));
		EjbEntryPointInterceptor.correlationStrategy = new EjbMatchRuleEvaluator();
	}

	public EjbEntryPointInterceptor(final AgentContext agentContext) {
		super(agentContext);
	}

	@Override
	protected BusinessTransactionType getTransactionType() {
		return BusinessTransactionType.EJB;
	}

	@Override
	protected TransactionEntryPointType getEntryPointType() {
		return TransactionEntryPointType.EJB;
	}

	@Override
	protected TransactionMatcher getMatcher() {
		return EjbEntryPointInterceptor.correlationStrategy;
	}

	@Override
	protected boolean matchesRequest(final TransactionContext3 requestInfo) {
		if (EjbEntryPointInterceptor.logger.isTraceEnabled()) {
			EjbEntryPointInterceptor.logger.trace(EjbEntryPointInterceptor.strings[1]);
		}
		final String transactionName = CorrelationContext.current().getTransactionName();
		if (transactionName != null) {
			if (EjbEntryPointInterceptor.logger.isDebugEnabled()) {
				EjbEntryPointInterceptor.logger.debug(EjbEntryPointInterceptor.strings[2] + transactionName + "");
			}
			return this.registerFromProperties(transactionName);
		}
		if (EjbEntryPointInterceptor.logger.isDebugEnabled()) {
			EjbEntryPointInterceptor.logger.debug(EjbEntryPointInterceptor.strings[0]);
		}
		return false;
	}

	// First pass of the literal decoding: single-character literals get an extra xor.
	private static char[] prepare(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length == 1) {
			charArray[0] ^= '2';
		}
		return charArray;
	}

	// Second pass: xor each character with a five-character rolling key.
	private static String decode(final char[] array) {
		for (int i = 0; i < array.length; i++) {
			char c4;
			switch (i % 5) {
				case 0: {
					c4 = '\u0002';
					break;
				}
				case 1: {
					c4 = 'c';
					break;
				}
				case 2: {
					c4 = '\u0011';
					break;
				}
				case 3: {
					c4 = '\u0011';
					break;
				}
				default: {
					c4 = '2';
					break;
				}
			}
			array[i] = (char)(array[i] ^ c4);
		}
		return new String(array).intern();
	}
}
