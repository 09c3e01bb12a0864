/*
 * Reports external (exit) calls from instrumented methods, provided the current transaction has a
 * context and no exit call is already active. onMethodBegin and onMethodEnd both go through
 * processInvocation. It looks up the exit-call configuration by interceptor id and compares the
 * configured gatherer type with the current phase, so each configuration reports at either begin
 * or end. It then extracts a value from the invocation and passes it, or the elements of a
 * collection or array it holds, to reportExitCall. reportExitCall wraps each report in a begin/end
 * external call on the agent's transaction demarcator and hands the resulting stub name to the
 * shared static tracker.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.appdynamics.apm.appagent.api.ITransactionDemarcator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MethodDataExtractor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.Collection;

public class CustomExitInterceptor extends AbstractBciInterceptor {
	// fields
	private static final Logger logger;
	/**
	 * A single tracker, created in the static initializer, is shared by every instance of this
	 * interceptor and receives every correlation report.
	 */
	static CustomCorrelationInterceptor2 tracker;
	/**
	 * Decoded once in the static initializer; the code reads it by fixed index, so the order of
	 * the encoded entries matters.
	 */
	private static final String[] strings;
	
	// constructors
	public CustomExitInterceptor() {
	}

	// methods
	@Override
	public Object onMethodBegin(Object invokedObject, String className,
			String methodName, Object[] params, int interceptorId) {

		// A non-null return reaches onMethodEnd as beforeResult, which stops the same call from
		// being reported a second time at end.
		if (processInvocation(invokedObject, className, methodName, params,
				null, null, false, interceptorId)) {
			return Boolean.TRUE;
		} else {
			return null;
		}
	}

	@Override
	public void onMethodEnd(Object beforeResult, Object invokedObject,
			String className, String methodName, Object[] params, Throwable t,
			Object returnedResult, int interceptorId) {
		// only when onMethodBegin did not already report the call
		if (beforeResult == null) {
			// Only this phase has the return value and the thrown exception, so end-type gatherers
			// can extract from them.
			processInvocation(invokedObject, className, methodName, params,
					returnedResult, t, true, interceptorId);
		}

	}

	/**
	 * Returns true whenever the configured phase matches and a reporting branch is taken,
	 * including an empty collection for which nothing is reported. Returns false on every other
	 * path, so a mismatch at begin leaves the end phase free to try.
	 */
	private boolean processInvocation(final Object invokedObject,
			String className, String methodName, Object[] params,
			Object returnedResult, Throwable t, boolean onEnd,
			int interceptorId) {

		boolean debug = RuntimeFlags.singleResult;
		ITransaction monitoredSession = TransactionMonitorService
				.getTransactionMonitor().getInterceptionContext();

		// Reporting needs an existing transaction context with no active exit call; otherwise
		// control skips to the debug logging at the bottom.
		if (monitoredSession.getContext() != null && monitoredSession
				.getContext().getActiveExitCall() == null) {
			// load and query exit call registry
			ExitCallInfo exitCallInfo = ExitCallInfoRegistry.lookup(interceptorId);
			// An interceptor id with no registry entry reports nothing.
			if (null != exitCallInfo) {
				// The phase test below is true in two cases: at end when the gatherer type equals
				// the configured string, and at begin when it does not.
				final MethodInvocationDataGathererConfig gathererConfig = exitCallInfo
						.getGathererConfig();

				// check if we are processing onStart or onEnd events
				if (onEnd == gathererConfig.getGathererType().equals(
						strings[5])) {
					Object foundValue = MethodDataExtractor.extractValue(
							invokedObject, className, methodName, params,
							returnedResult, gathererConfig);

					// A value is expanded only if it is non-null and the configuration is a
					// correlation point. A null value, or any value when it is not a correlation
					// point, is reported once as it is, so reportExitCall can receive null.
					if ((null != foundValue) && exitCallInfo.isCorrelationPoint()) {
						if (logger.isDebugEnabled()) {
							logger.debug(strings[9]
									+ foundValue.getClass().getName());
						}
						// An empty collection produces no report but still returns true, so
						// onMethodEnd will not retry the call.
						if (foundValue instanceof Collection<?>) {
							// iterate and create an exit call for each element.
							for (final Object obj : ((Collection<?>) foundValue)) {
								reportExitCall(obj, exitCallInfo, monitoredSession.getContext(),
										invokedObject, className, methodName,
										params, t, returnedResult);
								if (debug) {
									break;
								}
							}
							return true;
						} else if (foundValue instanceof Object[]) {
							if (logger.isDebugEnabled()) {
								logger.debug(strings[10]
										+ foundValue.getClass().getName());
							}
							// iterate and create an exit call for each element.
							for (final Object obj : (Object[]) foundValue) {
								reportExitCall(obj, exitCallInfo, monitoredSession.getContext(),
										invokedObject, className, methodName,
										params, t, returnedResult);
								if (debug) {
									break;
								}
							}
							return true;
						} else {
							if (logger.isDebugEnabled()) {
								logger
										.debug(strings[0]);
							}

							// A single non-collection, non-array value becomes exactly one exit
							// call.
							reportExitCall(foundValue, exitCallInfo, monitoredSession.getContext(),
									invokedObject, className, methodName,
									params, t, returnedResult);
							return true;
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(strings[11]
									+ ((foundValue == null) ? strings[3]
											: foundValue.getClass().getName()));
						}
						reportExitCall(foundValue, exitCallInfo, monitoredSession
										.getContext(), invokedObject, className, methodName,
										params, t, returnedResult);
						return true;
					}

				} else {
					// On a phase mismatch the code only logs here and falls through to return
					// false.
					if (logger.isDebugEnabled()) {
						logger
								.debug(strings[8]
										+ ((onEnd == true) ? strings[4]
												: strings[1])
										+ strings[7]
										+ ((onEnd == true) ? strings[1]
												: strings[4]));
					}
				}
			}
			if (!debug) {
				return false;
			}
		}
		// Without a transaction context nothing is reported and false is returned.
		if (monitoredSession.getContext() == null) {
			if (!logger.isDebugEnabled()) {
				return false;
			}
			logger.debug(strings[2]);
			if (!debug) {
				return false;
			}
		}
		if (monitoredSession.getContext().getActiveExitCall() != null
				&& logger.isDebugEnabled()) {
			logger.debug(strings[6]);
		}
		return false;
	}

	/**
	 * Builds the name first, then opens the external call, so a failure while building the name
	 * leaves no external call open.
	 */
	private void reportExitCall(final Object foundValue,
			final ExitCallInfo exitCallInfo,
			TransactionContext2 sessionContext,
			final Object invokedObject, String className,
			String methodName, Object[] params, Throwable t,
			Object returnedResult) {
		if (logger.isDebugEnabled()) {
			logger.debug(strings[18] + (foundValue == null ? null
					: foundValue.getClass().getName()));
		}
		
		//register a correlation exit call
		ITransactionDemarcator atd = AgentDelegate.getTransactionDemarcator();
		String exitName = buildExitCallName(exitCallInfo, foundValue,
				invokedObject, className, methodName, params, t,
				returnedResult);
		// The returned stub name is the key that the tracker correlates on; backend exits get a
		// fixed suffix appended before that.
		String stubName = atd.beginExternalCall(exitName, exitName, false);
		try {
			if (exitCallInfo.isBackend()) {
				stubName = stubName + strings[17];
			}
			boolean correlationFound = tracker.processExitCall(sessionContext, exitCallInfo.getCorrelationInfo(), foundValue, stubName);
			if (logger.isDebugEnabled()) {
				logger.debug(strings[16] + correlationFound);
			}
		} finally {
			// The finally block closes the external call even if the tracker throws, so begin and
			// end stay paired.
			atd.endExternalCall(false, null);
		}
	}

	/**
	 * The name comes from one of three sources: a constant, a value extracted from foundValue
	 * alone (class, method and params passed as null), or a value extracted from the full
	 * invocation. The prefix is joined by string concatenation, so prefix "db-" with an extracted
	 * null gives "db-null"; with no prefix, String.valueOf turns null into "null".
	 */
	private String buildExitCallName(final ExitCallInfo exitCallInfo,
			final Object foundValue, Object invokedObject, String className,
			String methodName, Object[] params, Throwable t,
			Object returnedResult) {
		MethodInvocationDataGathererConfig exitNameData = exitCallInfo.getNameGathererConfig();
		if (exitCallInfo.getNameSource().equals(strings[13]))
			return exitCallInfo.getConstantName(); // configured constant name
		Object name;
		if (exitCallInfo.getNameSource().equals(strings[12])) {
			name = MethodDataExtractor.extractValue(foundValue, null, null,
					null, null, exitNameData);
			if (RuntimeFlags.singleResult)
				name = MethodDataExtractor.extractValue(invokedObject, className,
						methodName, params, returnedResult, exitNameData);
		} else
			name = MethodDataExtractor.extractValue(invokedObject, className,
					methodName, params, returnedResult, exitNameData);
		
		if (exitCallInfo.getNamePrefix() != null) {
			// If prefix exists
			name = exitCallInfo.getNamePrefix() + name; // append prefix
		}
		return String.valueOf(name);
	}

	@Override
	public int getInterceptorId() {
		// The id is an enum ordinal, so reordering that enum changes this interceptor's id.
		return FastInterceptorClassRegistry.Id.CustomXMLExitInterceptor.ordinal();
	}

	@Override
	public String getName() {
		return strings[14];
	}

	@Override
	public String getDescription() {
		return strings[15];
	}

	@Override
	public int getPriority() {
		return 6003;
	}

	/**
	 * These three flags ask for params at begin and for the end callback with its return value,
	 * which MethodDataExtractor needs for either phase.
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		return true;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return true;
	}

	static {
		// Position in this array is the index the methods use; adding or reordering entries shifts
		// every use.
		final String[] encoded = {
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"",
				"", };
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = xorDecode(toXorChars(encoded[i]));
		}
	}

	static {
		// Static blocks run in textual order, so strings is already filled when the logger and
		// tracker are created.
		logger = Logger.getLogger(xorDecode(toXorChars("")));
		tracker = new CustomCorrelationInterceptor2();
	}

	/**
	 * Only a single-character string gets an extra XOR with 38 before xorDecode; longer strings
	 * pass through unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] charArray = s.toCharArray();
		if (charArray.length == 1)
			charArray[0] = (char) (charArray[0] ^ 38);
		return charArray;
	}

	/**
	 * XORs each character in place with a key chosen by position mod 5 (position 7 → 7 % 5 = 2 →
	 * 94), then interns the result.
	 */
	private static String xorDecode(char[] src) {
		for (int i = 0, ceil = src.length; i < ceil; i++)
			src[i] = (char) (src[i] ^ ((i % 5 == 0) ? 86
					: ((i % 5 == 1) ? 34 : ((i % 5 == 2) ? 94 : ((i % 5 == 3) ? 53
							: 38)))));
		String s = new String(src).intern();
		return s;
	}
}
