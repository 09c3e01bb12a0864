/*
 * A singleton exit-call interceptor for websocket calls that names backends from the endpoint held
 * in a WebSocketExitCallContext. Each method that reads the call context casts it to that type, so
 * callers must pass that subtype. The display name is the endpoint when name override is on;
 * otherwise it is the backend name or a name composed from the cached naming data.
 * collectParameters, formatParameter and formatName all expose the same endpoint value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendDefinition;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AbstractExitCallInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;

public class WebSocketExitPointInterceptor extends AbstractExitCallInterceptor {

	private static final Logger logger12 = Logger.getLogger(decodeString(decodeCharArray("")));

	private static final WebSocketExitPointInterceptor INSTANCE = new WebSocketExitPointInterceptor();
	private static final String[] decodedStrings = {
			decodeString(decodeCharArray("")),	/* 0 */
			decodeString(decodeCharArray(""))	/* 1 */
	};
	/**
	 * typeKeys holds the lowercased form of the key used in collectParameters, and composeName
	 * pairs it by index with typeValues.
	 */
	private static final String[] typeKeys = { decodedStrings[0].toLowerCase() };
	private static final String[] typeValues = {""};

	private WebSocketExitPointInterceptor() {
	}

	public static AbstractExitCallInterceptor getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	protected String buildDisplayName(Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, ExitCallContext callContext, Map<String, String> nameCache, Map<String, String> detailCache) {
		WebSocketExitCallContext webSocketContext = (WebSocketExitCallContext) callContext;

		if (ruleConfig.isNameOverrideEnabled()) {
			return webSocketContext.getEndpoint();
		} else {
			String callName = null;
			if (callContext.getBackend() != null) {
				if (nameCache != null && !nameCache.isEmpty()) {
					callName = callContext.getBackendDefinition() != null ? composeName(typeKeys, typeValues, nameCache, callContext.getBackendDefinition()) : callContext.getBackend().getName();
				} else {
					callName = callContext.getBackend().getName();
				}
			}

			return callName;
		}
	}
	@Override
	protected TransactionExitPointType getExitPointType() {
		return TransactionExitPointType.WEBSOCKET;
	}

	@Override
	protected Map<String, String> collectParameters(Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, ExitCallContext callContext)
			throws Exception {
		WebSocketExitCallContext webService = (WebSocketExitCallContext) callContext;
		// A new map is built on each call, holding one entry keyed by the unlowered form of the
		// key used in typeKeys.
		Map<String, String> fullNameData = new HashMap<String, String>();

		fullNameData.put(decodedStrings[0], webService.getEndpoint());
		return fullNameData;
	}

	@Override
	public String formatParameter(BackendNamingStrategy namingStrategy, ExitCallContext callContext, Object methodCtx) {
		String strategy = namingStrategy.getPropertyName();
		if(strategy.equals(decodedStrings[0])) {
			WebSocketExitCallContext webService = (WebSocketExitCallContext) callContext;
			return webService.getEndpoint();
		} else {
			logger12.warn(decodedStrings[1] + namingStrategy.getPropertyName());
		}

		return null;
	}

	@Override
	public String formatName(ExitCallContext callContext, Object methodCtx) {
		WebSocketExitCallContext webSocketCallCtx = (WebSocketExitCallContext) callContext;
		return webSocketCallCtx.getEndpoint();
	}

	@Override
	public String[] getParameterNames() {
		String[] names = new String[BackendDefinition.getQBackend().getIdentityAdapters().length];
		return names;
	}
	/**
	 * Only a one-character array is XORed, using this class's mask; arrays of any other length are
	 * returned unchanged.
	 */
	private static char[] decodeCharArray(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0]^=0x01;
		}
		return chars;
	}

	/**
	 * Each character is XORed in place with one of five keys chosen by index mod 5, and the result
	 * is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i=0, len=chars.length; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 75; break;
				case 1: chars[i] ^= 96; break;
				case 2: chars[i] ^= 46; break;
				case 3: chars[i] ^= 105; break;
				default: chars[i] ^= 1; break;
			}
		}
		return new String(chars).intern();
	}

}
