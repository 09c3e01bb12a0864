/*
 * Times an intercepted method and, when the method ends, records it as an exit call of the current
 * business transaction. onMethodBegin2 returns the start time as the state object. onMethodEnd2
 * returns early when there is no transaction context or when shouldSkipExitCall says to skip, and
 * otherwise acts only while the transaction has no current exit call. It finds an ExitCallState
 * among the instrumentation point's bindings, reuses or creates the exit call context stored
 * there, reports metrics through reportExitCall and, with snapshots enabled, adds a snapshot exit
 * call that is built once per state. Errors are caught and logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorBinding;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.InterceptorHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotClock;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallMetrics;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class TurboExitPointInterceptor extends CustomExitPointMonitor {
	private static final Logger logger = Logger.getLogger(decodeString(decodeCharArray("")));

	private static final String name = decodeString(decodeCharArray(""));
	private static final String description = decodeString(decodeCharArray(""));
	/**
	 * The id is an enum ordinal, so it depends on the declaration order of
	 * FastInterceptorClassRegistry.Id.
	 */
	private static final int interceptorId = FastInterceptorClassRegistry.Id.TurboExitPointInterceptor.ordinal();
	/**
	 * One shared zero-length array is set as the properties of every snapshot exit call built
	 * here.
	 */
	private static final NameValuePair[] emptyProperties = new NameValuePair[0];

	@Override
	public Object onMethodBegin2(Object caller, String className, String methodName, Object[] params, int instrumentationPointId) {
		// The start time becomes the state object; onMethodEnd2 subtracts it from the end time
		// when it is a Long.
		return SnapshotClock.currentTime();
	}

	/**
	 * Scans the point's bindings in order and returns the first handler that is an ExitCallState,
	 * or null if there is none; when TransactionMonitor.pc is set, only the first binding is
	 * examined.
	 */
	private ExitCallState findExitCallState(int instrumentationPointId) {
		for (InterceptorBinding binding : CustomExitPointManager.lookupInstrumentationPoint(instrumentationPointId).getBindings()) {
			InterceptorHandler handler = binding.getHandler();
			if (handler instanceof ExitCallState) {
				return (ExitCallState) handler;
			}
			if (TransactionMonitor.pc) {
				break;
			}
		}
		return null;
	}

	/**
	 * Returns null for a null state, and returns the context already stored on the state if there
	 * is one, so the superclass begin logic runs only while the state holds none. Otherwise it
	 * runs that logic and takes the exit call it leaves on the transaction context. If that call
	 * has no target component, nothing is stored and the next call tries again.
	 */
	private ExitCallContext resolveExitCallInfo(ExitCallState exitCallState, TransactionContext2 transactionContext, Object caller, String className, String methodName, Object[] params, int instrumentationPointId) {
		if (exitCallState == null) {
			return null;
		} else {
			ExitCallContext oldCall = exitCallState.getExitCallContext();
			if (oldCall == null) {
				super.onMethodBegin2(caller, className, methodName, params, instrumentationPointId);

				ExitCallContext currentCall = transactionContext.getCurrentExitCall();
				if (currentCall.getToComponentId() == null) {
					return null;
				} else {
					// The call is moved from the transaction to the state. This keeps the
					// transaction's current exit call null, which is the condition onMethodEnd2
					// checks before acting.
					transactionContext.setCurrentExitCall((ExitCallContext) null);
					exitCallState.setExitCallContext(currentCall);

					return exitCallState.getExitCallContext();
				}
			}
			return oldCall;
		}
	}

	@Override
	public void onMethodEnd2(Object state, Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int instrumentationPointId) {
		// The effective level is read once, and it is passed to reportExitCall so that method does
		// not look it up again. TRACE.isGreaterOrEqual is true only when the effective level is
		// TRACE or lower.
		Level loggingLevel = logger.getEffectiveLevel();
		boolean isTraceOn = Level.TRACE.isGreaterOrEqual(loggingLevel);
		boolean isLogDebugEnabled = Level.DEBUG.isGreaterOrEqual(loggingLevel);

		if (isTraceOn) {
			logger.trace(decodedStrings[7] + (null != caller ? caller.toString() : decodedStrings[18]) + decodedStrings[5] + className + decodedStrings[19] + methodName + decodedStrings[16] + Integer.toString(instrumentationPointId));
		}

		InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();
		TransactionContext2 transactionContext = interceptionContext.getTransactionContext();
		ThreadContext threadContext = interceptionContext.getThreadContext();

		// Without a transaction context, any per-thread state is flushed and nothing is recorded.
		if (transactionContext == null) {
			flushState();
			if (isLogDebugEnabled) {
				logger.debug(decodedStrings[9] + className + decodedStrings[8] + methodName);
			}
			return;
		}

		if (shouldSkipExitCall(transactionContext)) {
			if (isLogDebugEnabled) {
				logger.debug(decodedStrings[6]);
			}
			return;
		}

		try {
			// Recording happens only when no other exit call is in progress on this transaction.
			if (transactionContext.getCurrentExitCall() == null) {
				ExitCallState exitCallState = findExitCallState(instrumentationPointId);
				ExitCallContext exitCallContext = resolveExitCallInfo(exitCallState, transactionContext, caller, className, methodName, params, instrumentationPointId);

				if (isTraceOn) {
					logger.trace(decodedStrings[15] + transactionContext + decodedStrings[14] + MethodExecutionEnvironment.toString(caller, className, methodName, params, null, null) + decodedStrings[17] + exitCallContext);
				}

				if (exitCallContext == null) {
					if (isLogDebugEnabled) {
						logger.debug(decodedStrings[12]);
					}
					return;
				}

				// The elapsed time is the difference between the clock at end and the clock at
				// start, cast to int; for example, a start of 1000 and an end of 1250 give 250. A
				// state that is not a Long leaves the time at 0.
				int execTime = 0;
				if (state instanceof Long) {
					execTime = (int) (SnapshotClock.currentTime() - ((Long) state).longValue());
				}

				reportExitCall(transactionContext, exitCallContext, threadContext, caller, className, methodName, params, thrown, null, execTime, loggingLevel);

				if ((null != transactionContext) && (transactionContext.isSnapshotEnabled())) {
					// The snapshot entry reuses the same execTime as the metrics, so both report
					// the same duration.
					SnapshotExitCall snapshotExitCall = buildSnapshotExitCall(exitCallState, className, methodName, exitCallContext);
					TransactionMonitorService.getTransactionMonitor().getSnapshotCollector().addExitCall(transactionContext, snapshotExitCall, execTime);
				}
				// When pc is false, the method returns here and skips the trailing trace; when pc
				// is set, it falls through to that trace.
				if (!TransactionMonitor.pc) {
					return;
				}
			}
			if (isTraceOn) {
				logger.trace(decodedStrings[11] + transactionContext + decodedStrings[14] + MethodExecutionEnvironment.toString(caller, className, methodName, params, null, null) + "");
			}
		} catch (Throwable t) {
			logger.error(decodedStrings[10] + MethodExecutionEnvironment.toString(caller, className, methodName, params, null, null) + decodedStrings[13] + getExitPointType() + decodedStrings[20] + transactionContext, t);
		}
	}

	@Override
	protected void reportExitCall(TransactionContext2 transactionContext, ExitCallContext exitCallContext, ThreadContext threadContext, Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, int execTime, Level loggingLevel) {
		try {
			List<String> methodsInStack = transactionContext.getMethodsInStack();
			BusinessTransaction2 businessTransaction = transactionContext.getBusinessTransaction();

			if (businessTransaction != null) {
				// This is false when detail capture is disabled for this exit point type;
				// otherwise it is whatever shouldCaptureSnapshot returns.
				boolean canPopulateBTDetails = TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isDetailCaptureDisabled(getExitPointType()) ? false : shouldCaptureSnapshot();
				String targetTierName = exitCallContext.getToComponentId();

				if (targetTierName != null) {
					long customExitPointId = getCustomExitPointId(exitCallContext);
					// A positive custom id selects the custom exit point name; an id of 0 or less
					// falls back to getExitPointName.
					String callingMethodName = customExitPointId > 0 ? getCustomExitPointName(exitCallContext) : getExitPointName();
					boolean async = false;

					ExitCallMetrics metrics = transactionContext.getExitCallMetrics(customExitPointId, async);
					if (!metrics.isInitialized()) {
						metrics.initialize(
								businessTransaction.getMetricRegistry().registerExitCall(targetTierName,
										getExitPointType(),
										methodsInStack,
										callingMethodName,
										false,
										exitCallContext.getBackendProperties()),
								TransactionMonitorService.getTransactionMonitor().getMetricRegistry().registerExitCall(targetTierName,
										getExitPointType(),
										methodsInStack,
										callingMethodName,
										false,
										exitCallContext.getBackendProperties())
						);
					}
					boolean error = thrown != null;
					transactionContext.recordExitCall(false, metrics, execTime, error);
				}
				if (Level.DEBUG.isGreaterOrEqual(loggingLevel)) {
					logger.debug(decodedStrings[2] + businessTransaction + decodedStrings[0] + canPopulateBTDetails);
				}
			}
		} catch (Throwable t) {
			logger.warn(decodedStrings[4] + MethodExecutionEnvironment.toString(threadContext, className, methodName, params, thrown, returnValue) + decodedStrings[3] + getExitPointType() + decodedStrings[1] + transactionContext, t);
		}
	}

	/**
	 * Builds the snapshot exit call once and caches it on the ExitCallState, so later calls
	 * through the same state return the cached object unchanged. The value returned is whatever
	 * the state holds after the store.
	 */
	private SnapshotExitCall buildSnapshotExitCall(ExitCallState exitCallState, String className, String methodName, ExitCallContext exitCallContext) {
		SnapshotExitCall snapshotExitCall = exitCallState.getSnapshotExitCall();
		if (snapshotExitCall == null) {
			snapshotExitCall = new SnapshotExitCall();
			snapshotExitCall.setCallingMethod(className + "" + methodName);
			snapshotExitCall.setType(getExitPointType());
			snapshotExitCall.setExitPointName(getExitPointName());
			snapshotExitCall.setCustomExitPointId(getCustomExitPointId(exitCallContext));
			snapshotExitCall.setProperties(emptyProperties);
			snapshotExitCall.setDetailString("");
			snapshotExitCall.setToComponentId(exitCallContext.getToComponentId());

			exitCallState.setSnapshotExitCall(snapshotExitCall);

			snapshotExitCall = exitCallState.getSnapshotExitCall();
		}
		return snapshotExitCall;
	}

	@Override
	protected void addCallDetails(ExitCallContext callContext, Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, SnapshotExitCall exitCall) {
	}

	@Override
	protected boolean shouldCaptureSnapshot() {
		return requiresSnapshot();
	}

	@Override
	protected void onCallSkipped(TransactionContext2 transactionContext, Object caller, String className, String methodName, Object[] params, Throwable thrown, Object returnValue, boolean error) {
	}

	@Override
	public int getInterceptorId() {
		return interceptorId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// onMethodBegin2 only reads the clock, so it receives no parameters.
		return false;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		// onMethodEnd2 never reads the return value, and reportExitCall is passed null in its
		// place.
		return false;
	}

	@Override
	public int getPriority() {
		return 6000;
	}
	/**
	 * Log message fragments are built during class initialization and referenced by index in the
	 * log calls above.
	 */
	private static final String[] decodedStrings = {
			decodeString(decodeCharArray("")),	/* 0 */
			decodeString(decodeCharArray("")),	/* 1 */
			decodeString(decodeCharArray("")),	/* 2 */
			decodeString(decodeCharArray("")),	/* 3 */
			decodeString(decodeCharArray("")),	/* 4 */
			decodeString(decodeCharArray("")),	/* 5 */
			decodeString(decodeCharArray("")),	/* 6 */
			decodeString(decodeCharArray("")),	/* 7 */
			decodeString(decodeCharArray("")),	/* 8 */
			decodeString(decodeCharArray("")),	/* 9 */
			decodeString(decodeCharArray("")),	/* 10 */
			decodeString(decodeCharArray("")),	/* 11 */
			decodeString(decodeCharArray("")),	/* 12 */
			decodeString(decodeCharArray("")),	/* 13 */
			decodeString(decodeCharArray("")),	/* 14 */
			decodeString(decodeCharArray("")),	/* 15 */
			decodeString(decodeCharArray("")),	/* 16 */
			decodeString(decodeCharArray("")),	/* 17 */
			decodeString(decodeCharArray("")),	/* 18 */
			decodeString(decodeCharArray("")),	/* 19 */
			decodeString(decodeCharArray(""))	/* 20 */
	};

	/**
	 * This works like the other files' helper: only a one-character array is changed, using this
	 * class's own mask.
	 */
	private static char[] decodeCharArray(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0]^=0x58;
		}
		return chars;
	}

	/**
	 * The same position-mod-5 XOR scheme is used here with this class's own five keys, and the
	 * result is interned.
	 */
	private static String decodeString(char[] chars) {
		for (int i=0, len=chars.length; i<len; i++) {
			switch (i%5) {
				case 0: chars[i] ^= 14; break;
				case 1: chars[i] ^= 58; break;
				case 2: chars[i] ^= 65; break;
				case 3: chars[i] ^= 79; break;
				default: chars[i] ^= 88; break;
			}
		}
		return new String(chars).intern();
	}

}
