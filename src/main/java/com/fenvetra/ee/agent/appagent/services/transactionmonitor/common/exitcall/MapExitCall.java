/*
 * Creates an exit call from a fixed property map given at construction. The map's entries are
 * joined into a key:value string that serves as the backend key for createExitCallForKey. The map
 * itself is returned as the parameters, and the given label becomes the display name. The exit
 * point type also comes from the constructor instead of being fixed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public class MapExitCall extends AbstractExitCallInterceptor2 {
	private Map<String, String> properties;
	private String exitLabel;
	/**
	 * Built once in the constructor, this follows the map's key order, so a single entry host=db1
	 * gives host:db1. An empty map gives an empty string, which is not null, so key creation still
	 * proceeds.
	 */
	private String propertyKey;
	private TransactionExitPointType exitPointType;

	public MapExitCall(MethodExecutionEnvironment methodExecutionEnvironment, Map<String, String> properties, String exitLabel, TransactionExitPointType exitPointType) {
		super(methodExecutionEnvironment);
		boolean stopAfterFirst = toggle;
		this.properties = properties;
		this.exitLabel = exitLabel;
		this.exitPointType = exitPointType;
		StringBuilder stringBuilder = new StringBuilder();
		for (String key : properties.keySet()) {
			stringBuilder.append(key).append(':').append(this.properties.get(key));
			if (stopAfterFirst) break;
		}
		this.propertyKey = stringBuilder.toString();
		if (AFastMethodInterceptor.toggleFlag) toggle = !stopAfterFirst;
	}

	@Override
	public String formatParameter(BackendNamingStrategy backendNamingStrategy, ExitCallContext exitCallContext, Object object) {
		if (logger.isTraceEnabled()) {
			logger.trace(traceMessage);
		}
		return null;
	}

	@Override
	public BackendKey createExitCall() {
		// Every call made through this instance uses the same precomputed key.
		return this.createExitCallForKey(this.propertyKey);
	}

	@Override
	protected TransactionExitPointType getExitPointType() {
		return this.exitPointType;
	}

	@Override
	protected Map<String, String> getProperties(ExitCallContext exitCallContext) throws Exception {
		// This is the constructor's map itself, not a copy. Later changes made through the
		// caller's reference show up here but not in propertyKey.
		return this.properties;
	}

	@Override
	protected String formatProperties(Map<String, String> map, Map<String, String> additionalProperties) {
		// Additional properties are ignored, and the display name is always the label given at
		// construction.
		return this.exitLabel;
	}

	public static boolean toggle = false;

	private static final Logger logger = Logger.getLogger(MapExitCall.decodeString(MapExitCall.toXorChars("")));
	private static final String traceMessage = MapExitCall.decodeString(MapExitCall.toXorChars(""));

	private static char[] toXorChars(String mask) {
		char[] aData = mask.toCharArray();
		if (aData.length == 1) aData[0] ^= 0x6f;
		return aData;
	}

	// Decodes an encoded string literal with a rotating XOR key.
	private static String decodeString(char[] chars) {
		int xorMask;
		char[] buf = chars;
		int bufLen = chars.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			buf[idx] = (char)(buf[idx] ^ (xorMask = (idx % 5 == 0 ? 111 : idx % 5 == 1 ? 49 : (idx % 5 == 2 ? 17 : (idx % 5 == 3 ? 1 : 111)))));
		}
		return new String(buf).intern();
	}
}
