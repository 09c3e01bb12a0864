/*
 * Creates an exit call for a custom rule. createExitCall looks up the rule that matches the stored
 * method environment, remembers it and uses its name as the backend key string. The remembered
 * rule then feeds getProperties, which maps PROPERTY_KEY to the rule name, and formatProperties,
 * which puts a fixed text before that name. So getProperties depends on an earlier createExitCall
 * having found a rule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class CustomExitCall2 extends AbstractExitCallInterceptor2 {
	private static final Logger logger;
	private static final String[] decryptedStrings;

	static {
		String[] strings = new String[3];
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		decryptedStrings = strings;
		logger = Logger.getLogger(CustomExitCall2.decodeString(CustomExitCall2.toXorChars("")));
	}

	private static char[] toXorChars(String mask) {
		char[] aData = mask.toCharArray();
		if (aData.length == 1) aData[0] ^= 0xf;
		return aData;
	}

	// Decodes an encoded string literal with a rotating XOR key.
	private static String decodeString(char[] chars) {
		int xorMask;
		char[] buf = chars;
		int bufLen = chars.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			buf[idx] = (char)(buf[idx] ^ (xorMask = (idx % 5 == 0 ? 126 : idx % 5 == 1 ? 99 : (idx % 5 == 2 ? 2 : (idx % 5 == 3 ? 63 : 15)))));
		}
		return new String(buf).intern();
	}

	/**
	 * This is the only key in the map from getProperties, and formatProperties reads it back.
	 */
	public static final String PROPERTY_KEY = decodeString(toXorChars(""));

	@Override
	public String formatParameter(BackendNamingStrategy backendNamingStrategy, ExitCallContext exitCallContext, Object object) {
		if (logger.isTraceEnabled()) {
			logger.trace(decryptedStrings[1]);
		}
		return null;
	}

	public CustomExitCall2(MethodExecutionEnvironment methodExecutionEnvironment) {
		super(methodExecutionEnvironment);
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.CUSTOM;
	}

	@Override
	public BackendKey createExitCall() {
		// An exception from rule matching or key creation is logged as a warning and turned into
		// null. It is not rethrown to the instrumented call.
		try {
			ExitCallRule exitCallRule = ExitCallRuleMatcher.findMatchingRule(this.environment);
			// With no matching rule there is no exit call, and resolvedEntry keeps whatever rule
			// it held before.
			if (exitCallRule == null) {
				return null;
			}
			// The rule is stored before the key is created, so later getProperties and
			// formatProperties calls see this rule's name.
			this.resolvedEntry = exitCallRule;
			return this.createExitCallForKey(exitCallRule.getName());
		}
		catch (Exception exception) {
			logger.warn(decryptedStrings[2], exception);
			return null;
		}
	}

	@Override
	protected Map<String, String> getProperties(ExitCallContext exitCallContext) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put(PROPERTY_KEY, this.resolvedEntry.getName());
		return hashMap;
	}

	@Override
	protected String formatProperties(Map<String, String> map, Map<String, String> additionalProperties) {
		// The result is the fixed text followed by the rule name. If the map lacks PROPERTY_KEY,
		// the text null is appended instead.
		return decryptedStrings[0] + map.get(PROPERTY_KEY);
	}

	/**
	 * This is the rule from the latest successful match. It is null until one is found, and
	 * getProperties can't run before that.
	 */
	private ExitCallRule resolvedEntry;

}
