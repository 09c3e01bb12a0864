/*
 * Builds a BackendKey for the current exit call from a method environment captured up front.
 * Subclasses implement createExitCall, and both subclasses shown hand a key string to
 * createExitCallForKey. That method takes the current ExitCallContext from the transaction
 * monitor, runs the inherited processExitCall with the stored environment, and packs node name,
 * backend id and exit call info into the key. The inherited hooks collectParameters and
 * buildDisplayName are routed to the subclass's getProperties and formatProperties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BackendNamingStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackendKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Map;

public abstract class AbstractExitCallInterceptor2 extends AbstractExitCallInterceptor implements ExitCall {

	private static final Logger logger;
	private static final String[] decryptedStrings;
	/**
	 * warnIfNeeded uses this key with the event limiter, so every call shares one limiter entry
	 * for the backend-limit warning.
	 */
	public static final String WARNED_FLAG_KEY = decodeString(toXorChars(""));

	static {
		String[] strings = new String[7];
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		strings[3] = decodeString(toXorChars(""));
		strings[4] = decodeString(toXorChars(""));
		strings[5] = decodeString(toXorChars(""));
		strings[6] = decodeString(toXorChars(""));
		decryptedStrings = strings;
		logger = Logger.getLogger(AbstractExitCallInterceptor2.decodeString(AbstractExitCallInterceptor2.toXorChars("")));
	}

	public AbstractExitCallInterceptor2() {
	}

	public AbstractExitCallInterceptor2(AgentContext agentContext) {
		super(agentContext);
	}

	/**
	 * Only this constructor stores an environment. createExitCallForKey reads it once past its
	 * early returns, so subclasses that create exit calls must use this one.
	 */
	public AbstractExitCallInterceptor2(MethodExecutionEnvironment methodExecutionEnvironment) {
		super();
		this.environment = methodExecutionEnvironment;
	}

	/**
	 * toCharArray gives decodeString a fresh array to change in place. A one-character input is
	 * XORed once more here.
	 */
	private static char[] toXorChars(String mask) {
		char[] aData = mask.toCharArray();
		if (aData.length == 1) aData[0] ^= 0x69;
		return aData;
	}

	// Decodes an encoded string literal with a rotating XOR key.
	private static String decodeString(char[] chars) {
		int xorMask;
		char[] buf = chars;
		int bufLen = chars.length;
		for (int idx = 0; bufLen > idx; ++idx) {
			buf[idx] = (char)(buf[idx] ^ (xorMask = (idx % 5 == 0 ? 81 : idx % 5 == 1 ? 96 : (idx % 5 == 2 ? 56 : (idx % 5 == 3 ? 118 : 105)))));
		}
		return new String(buf).intern();
	}

	protected MethodExecutionEnvironment environment;

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String formatParameter(BackendNamingStrategy backendNamingStrategy, ExitCallContext exitCallContext, Object object) {
		// The base class refuses parameter formatting, so each subclass that may be asked for it
		// overrides this.
		throw new UnsupportedOperationException(decryptedStrings[6]);
	}

	@Override
	public String formatName(ExitCallContext exitCallContext, Object object) {
		logger.trace(decryptedStrings[5]);
		return null;
	}

	@Override
	public void onInvocation(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, TransactionContext transactionContext, ExitCallContext exitCallContext) {
		// The callback path throws, so exit calls here are created through createExitCall instead.
		throw new RuntimeException(decryptedStrings[0]);
	}

	public abstract BackendKey createExitCall();

	/**
	 * A null key string gives null at once. A missing current ExitCallContext also gives null,
	 * after an error log that names the key.
	 */
	protected BackendKey createExitCallForKey(String string) {
		if (string == null) {
			return null;
		}
		ExitCallContext exitCallContext = TransactionMonitorService.getTransactionMonitor().getCurrentExitCallContext();
		if (exitCallContext == null) {
			logger.error(decryptedStrings[2] + string);
			return null;
		}
		// The key string goes in as the last argument, and the key fields below are then read from
		// the same context.
		super.processExitCall(this.environment.getInvokedObject(), this.environment.getClassName(), this.environment.getMethodName(), this.environment.getParamValues(), this.environment.getThrownException(), this.environment.getReturnValue(), exitCallContext, string);
		// For an overflow backend that isn't registered, no key is produced. A registered one
		// replaces the context's backend before the key fields are read.
		if (exitCallContext.getExitCallInfo() != null && exitCallContext.getExitCallInfo().isOverflowBackend()) {
			if (!exitCallContext.getExitCallInfo().isOverflowBackendRegistered()) {
				return null;
			}
			exitCallContext.setBackend(exitCallContext.getExitCallInfo().getOverflowBackend());
		}
		BackendKey backendKey = new BackendKey();
		backendKey.setNodeName(exitCallContext.getNodeName());
		backendKey.setBackendId(exitCallContext.getBackendId());
		backendKey.setExitCallInfo(exitCallContext.getExitCallInfo());
		return backendKey;
	}

	@Override
	protected abstract TransactionExitPointType getExitPointType();

	protected abstract Map<String, String> getProperties(ExitCallContext context) throws Exception;

	protected abstract String formatProperties(Map<String, String> properties, Map<String, String> additionalProperties);

	/**
	 * The call arguments are ignored, and the parameters are whatever getProperties returns for
	 * the context.
	 */
	@Override
	protected Map<String, String> collectParameters(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ExitCallContext exitCallContext) throws Exception {
		return this.getProperties(exitCallContext);
	}

	/**
	 * Only formatProperties decides the display name. The invocation details are not used.
	 */
	@Override
	protected String buildDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ExitCallContext exitCallContext, Map<String, String> properties, Map<String, String> additionalProperties) {
		return this.formatProperties(properties, additionalProperties);
	}

	@Override
	public String[] getParameterNames() {
		if (logger.isTraceEnabled()) {
			logger.trace(decryptedStrings[1]);
		}
		return null;
	}

	/**
	 * Strings over 55 characters are cut to their first 50, so a 60-character string yields 50
	 * characters. A 53-character string and null come back unchanged.
	 */
	public static String truncate(String str) {
		if (str != null && str.length() > 55) {
			return str.substring(0, 50);
		}
		return str;
	}

	/**
	 * The warning goes out only when the limiter allows it for WARNED_FLAG_KEY. It then includes
	 * the monitor's current backend limit and is both reported as an event and logged at warn
	 * level.
	 */
	public static void warnIfNeeded() {
		if (TransactionMonitorService.getTransactionMonitor().getEventService().getEventLimiter().shouldReport(WARNED_FLAG_KEY)) {
			String string = decryptedStrings[4] + TransactionMonitorService.getTransactionMonitor().getBackendLimit() + decryptedStrings[3];
			TransactionMonitorService.getTransactionMonitor().getEventService().getEventLimiter().report(WARNED_FLAG_KEY, string, null);
			logger.warn(string);
		}
	}

}
