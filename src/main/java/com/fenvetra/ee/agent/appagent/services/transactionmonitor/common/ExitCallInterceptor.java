/*
 * Tracks outbound calls made by instrumented code and feeds them into transaction statistics, call
 * graphs and snapshots; subclasses supply the exit point type, the capture rules and how state is
 * captured. onMethodBegin2 finds the current transaction or plain context. If no exit call is
 * attached, it asks the subclass to start one, runs the custom hooks, stamps a call sequence and
 * stores the ExitCallContext on the transaction context. onMethodEnd2 reads the same attached
 * context, finishes capture and, in the frame that owns it, ends timing, records statistics,
 * errors and snapshot entries, then detaches it. When no transaction or thread context exists,
 * both callbacks fall back to background capture and return without attaching anything.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.CacheKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractBciInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JdbcExitCallTracker;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.agent.util.ObjectUtil;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.util.org.apache.log4j.Level;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All subclasses intercepting exit calls must extend this class.
 */
public abstract class ExitCallInterceptor extends AbstractBciInterceptor implements SessionContext {
	/**
	 * Assigned in the static block near the end of the class, with a name produced by
	 * decodeString.
	 */
	private static final Logger LOG;
	/**
	 * Sentinel from getCustomExitPointId; hasCustomExitPointId compares against it, and
	 * reportExitCall only calls getCustomExitPointName when the id is greater than zero.
	 */
	protected static final long NOT_SET = -1; // returned when no custom exit point id is set

	/**
	 * All three engine flags return true; onMethodEnd2 needs the end callback to detach the exit
	 * call context, and it forwards the return value to the hooks, finishExitCall and
	 * recordExitCall.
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

	/**
	 * Returns the ExitCallContext only when this frame created and attached it, and null on every
	 * early exit or when an enclosing frame had already attached one. onMethodEnd2 only ends,
	 * records and detaches the call when exitContext.isOwnedBy(stackFrameContext) holds, so nested
	 * intercepted frames that share one context never close it early.
	 */
	@Override
	public Object onMethodBegin2(
		Object object,
		String className,
		String methodName,
		Object[] params,
		int stackFrameIndex)
	{
		// Set only on the branch that creates and attaches a new context; every other path leaves
		// it null.
		ExitCallContext exitContext = null;
		TransactionContext2 transactionContext2 = null;
		TransactionContext transactionContext = null;

		// we should capture local debug level flags to be consistent in all methods
		Level level = LOG.getEffectiveLevel();
		// With log4j ordering this is true when the effective level is DEBUG or finer, and isTrace
		// is true only at TRACE or finer.
		final boolean isDebug = Level.DEBUG.isGreaterOrEqual(level);
		final boolean isTrace = Level.TRACE.isGreaterOrEqual(level);

		if (isTrace) {
			LOG.trace(ENCODED_STRINGS[6] +
				(object != null ? object.toString() : ENCODED_STRINGS[8]) +
				ENCODED_STRINGS[17] + className + ENCODED_STRINGS[23] + methodName + ENCODED_STRINGS[7] +
				Integer.toString(stackFrameIndex));
		}

		// Both the TransactionContext2 and the plain TransactionContext are read from the same
		// interception context; either one alone is enough to track the call.
		InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();

		transactionContext2 = interceptionContext.getCurrentTransactionContext();
		transactionContext = interceptionContext.getCurrentContext();

		// No context of either kind: capture in the background if the subclass wants this stack
		// level and background capture is on, then return null so nothing is attached and
		// onMethodEnd2 later takes its own background path.
		if (transactionContext2 == null && transactionContext == null) {
			// do we need to snapshot this?
			if (shouldCaptureAtLevel(stackFrameIndex) &&
				TransactionMonitorService.getTransactionMonitor().isBackgroundCaptureEnabled())
			{
				captureState(
					object,
					className,
					methodName,
					params,
					null,
					null,
					null, // for now there isn't a transaction context
					stackFrameIndex);
			}

			// Runs whether or not background capture happened.
			flushState();

			if (isDebug) {
				LOG.debug(ENCODED_STRINGS[16] + className + ENCODED_STRINGS[12] + methodName);
			}

			return null;
		}

		// transactionContext2 may be null here when only the plain context exists;
		// shouldSkipExitCall then skips snapshot-only exit points.
		if (shouldSkipExitCall(transactionContext2)) {
			// the call doesn't qualify to be captured so don't go any further
			if (isDebug) {
				LOG.debug(ENCODED_STRINGS[15]);
			}

			return null;
		}

		try {
			// context; if we're in an active transaction context then create a new exit call if required
			TransactionContext txCtx = (transactionContext2 != null) ? transactionContext2 : transactionContext;
			boolean newCallContext = false;

			// A non-null context means an enclosing intercepted frame already started this exit
			// call; this frame joins it and will not own it.
			ExitCallContext callContext = txCtx.getExitCallContext();

			if (callContext == null) {
				newCallContext = true;
				// The subclass may return null to decline the call, which is handled just below.
				callContext = startExitCall(interceptionContext, this, object, className, methodName, params, stackFrameIndex);

				if (isTrace) {
					LOG.trace(ENCODED_STRINGS[19] + transactionContext2 + ENCODED_STRINGS[4] + MethodExecutionEnvironment.toString(
						object, className, methodName, params, null, null) + ENCODED_STRINGS[13] + callContext);
				}

				if (callContext == null) {
					if (isDebug) {
						LOG.debug(ENCODED_STRINGS[21]);
					}

					return null;
				}

				// Attaching makes the context visible to nested frames and to onMethodEnd2 through
				// getExitCallContext.
				txCtx.setExitCallContext(callContext);
				exitContext = callContext;

			} else if (isTrace) {
				LOG.trace(
					ENCODED_STRINGS[18] +
						transactionContext2 +
						ENCODED_STRINGS[4] +
						MethodExecutionEnvironment.toString(object, className, methodName, params, null, null) +
						""
				);
			}

			// Hooks run at most once per identification: only while neither a unique call id nor
			// exit call info is set. runExitCallHooks returns false when no handler exists, when
			// an overflow backend is not registered, or when the context is not reportable.
			if (isCallTracked(callContext)) {
				if (isDebug) {
					LOG.debug(ENCODED_STRINGS[22] + callContext.getUniqueCallId());
				}

				if (callContext.getUniqueCallId() == null && callContext.getExitCallInfo() == null) {
					boolean customRuleSaysToContinue = runExitCallHooks(callContext, object, className, methodName, params, null, null, transactionContext2);

					if (!customRuleSaysToContinue) {
						if (shouldCaptureAtLevel(stackFrameIndex)) {
							finishExitCall(transactionContext2, callContext, object, className, methodName, params, null, null, stackFrameIndex);
						}

						// the custom rule has told us to exit now
						txCtx.setExitCallContext((ExitCallContext) null);

						if (isDebug) {
							LOG.debug(ENCODED_STRINGS[14]);
						}

						return null;
					}
				}
			}

			// Only a newly created context advances the sequence, so nested frames sharing it
			// don't consume numbers. Example: a transaction whose counter is 2 starts its next
			// exit call, the counter becomes 3 and the call carries 3.
			if (newCallContext) {
				// advance the call sequence and stamp it on the new exit call
				txCtx.incrementCallSequence();

				callContext.setCallSequence(txCtx.getCallSequence());

				// The call graph entry is opened only for a snapshot-capturing, unsuspended
				// transaction and a context not excluded from snapshots; captureSnapshot later
				// adds or clears these calls.
				if (transactionContext2 != null &&
					transactionContext2.isCapturingSnapshot() &&
					!callContext.isExcludedFromSnapshot() &&
					!transactionContext2.isSuspended())
				{
					TransactionMonitorService.getTransactionMonitor().getCallGraphTracker().startCall(transactionContext2,
						getExitPointType(), callContext);
				}
			}

			// Captures at begin when the subclass asks for this stack level; finishExitCall marks
			// the state captured, so the end callback will not capture it again.
			if (shouldCaptureAtLevel(stackFrameIndex)) {
				finishExitCall(transactionContext2, callContext, object, className, methodName, params, null, null, stackFrameIndex);
			}

			if (isDebug) {
				LOG.debug(ENCODED_STRINGS[9] + callContext);
			}
		} catch (Throwable t) {
			LOG.error(ENCODED_STRINGS[5] +
				MethodExecutionEnvironment.toString(object, className, methodName, params, null, null) +
				ENCODED_STRINGS[10] + getExitPointType() +
				ENCODED_STRINGS[20] + transactionContext2, t);
		}

		if (isTrace) {
			LOG.trace(ENCODED_STRINGS[11] + exitContext);
		}

		return exitContext; // only a newly started exit call context is handed to the exit method
	}

	// passed in as a convenience to subclasses
	protected abstract ExitCallContext startExitCall(
		InterceptionContext interceptionContext,
		ExitCallInterceptor callInterceptor,
		Object object,
		String className,
		String methodName,
		Object[] params,
		int stackFrameIndex);

	/**
	 * Captures subclass state at most once per exit call context, whether called at begin or at
	 * end. Nothing happens when the exit point configuration disables the call or capture is
	 * suspended. A call with a unique id captures unless already captured; a call without one
	 * captures and is also flagged capturedOnEnd. With flowFlag on, the first block falls through,
	 * but the state is already marked captured, so the second block is skipped.
	 */
	private void finishExitCall(
		TransactionContext2 txCtx,
		ExitCallContext exitContext,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		int stackFrameIndex)
	{
		InterceptionContext interceptionContext = TransactionMonitorService.getTransactionMonitor().getInterceptionContext();

		// Capture suspension on the interception context also stops capture here.
		if (TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isCallDisabled(getExitPointType(), exitContext) ||
			interceptionContext.isCaptureSuspended())
		{
			return; // this exit call was disabled by configuration
		}

		if (exitContext.getUniqueCallId() != null) {
			if (exitContext.isStateCaptured()) {
				// the start call has already been captured so don't do anything
				return;
			}

			captureState(
				object,
				className,
				methodName,
				params,
				thrown,
				returnValue,
				txCtx,
				stackFrameIndex);

			exitContext.setStateCaptured(true);

			// With flowFlag on, control continues, but the check below now sees the state as
			// captured and does nothing.
			if (!TransactionMonitor.flowFlag) {
				return;
			}
		}

		// only capture the end of call if the start call was not captured
		if (!exitContext.isStateCaptured()) {
			// This flag is set on this path even when finishExitCall is called from
			// onMethodBegin2.
			exitContext.setCapturedOnEnd(true);

			captureState(
				object,
				className,
				methodName,
				params,
				thrown,
				returnValue,
				txCtx,
				stackFrameIndex);

			exitContext.setStateCaptured(true);
		}
	}

	/**
	 * End callback. Rereads the contexts from the agent context, finishes capture and, only in the
	 * owning frame, ends the call and records it. A finally block always detaches the context from
	 * the owning frame, even when a hook rejects the call or recording fails, so the next exit
	 * call on this transaction starts fresh.
	 */
	@Override
	public void onMethodEnd2(
		Object stackFrameContext,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		int stackFrameIndex)
	{
		// we should capture local debug level flags to be consistent in all methods
		Level level = LOG.getEffectiveLevel();
		final boolean isDebug = Level.DEBUG.isGreaterOrEqual(level);
		final boolean isTrace = Level.TRACE.isGreaterOrEqual(level);

		// The transaction monitor serves as the AgentContext for every lookup in this method.
		AgentContext agentContext = TransactionMonitorService.getTransactionMonitor();

		if (isTrace) {
			LOG.trace(ENCODED_STRINGS[25] +
				((object != null) ? object.toString() : ENCODED_STRINGS[8]) +
				ENCODED_STRINGS[27] + ((stackFrameContext != null) ? stackFrameContext.toString() : ENCODED_STRINGS[8]) +
				ENCODED_STRINGS[17] + className + ENCODED_STRINGS[23] + methodName +
				ENCODED_STRINGS[7] + Integer.toString(stackFrameIndex));
		}

		// see if we're tracking this transaction. get the context that it may go with
		TransactionContext2 txCtx2 = agentContext.getTransactionContext();
		ThreadContext threadCtx = agentContext.getThreadContext();

		// Background path: as in onMethodBegin2, plus any thrown exception is recorded as an error
		// with a null error source.
		if ((txCtx2 == null) && (threadCtx == null)) {
			// do we need to snapshot this?
			if (shouldCaptureOnEnd(stackFrameIndex) &&
				agentContext.isBackgroundCaptureEnabled())
			{
				captureState(
					object,
					className,
					methodName,
					params,
					thrown,
					returnValue,
					null, // for now there isn't a transaction context
					stackFrameIndex);
			}

			if (thrown != null) {
				ErrorInfo errorInfo = ErrorFactory.create(thrown, null);
				agentContext.getErrorRecorder().addError(errorInfo);
			}

			if (isDebug) {
				LOG.debug(ENCODED_STRINGS[16] + className + ENCODED_STRINGS[12] + methodName);
			}

			return;
		}

		// With only a thread context, the plain current context from the interception context
		// carries the attached exit call.
		TransactionContext txCtx = (txCtx2 != null) ? txCtx2 : TransactionMonitorService.getTransactionMonitor().getInterceptionContext().getCurrentContext();
		ExitCallContext exitContext = txCtx.getExitCallContext();

		if (isDebug) {
			LOG.debug(ENCODED_STRINGS[32] + ((exitContext != null) ? exitContext.toString() : ENCODED_STRINGS[8]));
		}

		// Null when begin never started a call, the subclass declined, or a hook rejected the call
		// and detached it.
		if (exitContext == null) {
			if (isDebug) {
				LOG.debug(ENCODED_STRINGS[30]);
			}

			return;
		}

		// Derived from the exit point type, unlike isAsyncCall, which is a subclass decision about
		// this particular context.
		final boolean isAsyncExitPoint = ExitCallTypes.isAsync(getExitPointType());
		// Cleared only when a hook rejects an async call; the finally block then skips storing the
		// context in the cache.
		boolean lastTxCtx = true;

		try {
			// For contexts the subclass reports as async, hooks are run at end if the call has not
			// yet been identified by a unique id or exit call info.
			if (isAsyncCall(exitContext) && exitContext.getUniqueCallId() == null && exitContext.getExitCallInfo() == null) {
				final boolean customRuleSaysReport = runExitCallHooks(
					exitContext, object, className, methodName, params, thrown, returnValue, txCtx);

				// Rejected: capture if wanted, drop this transaction's pending call graph calls
				// and return; the finally block still detaches an owned context.
				if (!customRuleSaysReport) {
					if (shouldCaptureOnEnd(stackFrameIndex)) {
						finishExitCall(txCtx2, exitContext, object, className, methodName, params, thrown, returnValue, stackFrameIndex);
					}

					if (txCtx2 != null) {
						agentContext.getCallGraphTracker().clearCalls(txCtx2);
					}

					if (isDebug) {
						LOG.debug(ENCODED_STRINGS[31]);
					}

					lastTxCtx = false;
					return;
				}
			}

			// If begin already captured the state, finishExitCall returns without capturing again.
			if (shouldCaptureOnEnd(stackFrameIndex)) {
				finishExitCall(txCtx2, exitContext, object, className, methodName, params, thrown, returnValue, stackFrameIndex);
			}

			// Only the frame whose begin created the context ends it, so the time taken and the
			// statistics are recorded once per call.
			if (exitContext.isOwnedBy(stackFrameContext)) {
				try {
					// unwind the stack
					exitContext.end();

					if (requiresSnapshot()) {
						recordExitCall(object, className, methodName, params, thrown,
							returnValue, txCtx2, threadCtx, txCtx, exitContext, isAsyncExitPoint, level);
					}

					if (TransactionMonitorService.getTransactionMonitor().isCallCompletionTrackingEnabled() &&
						isSnapshotEnabled())
					{
						// The boolean tells the context whether the call ended by throwing.
						txCtx.onCallCompleted((thrown != null), txCtx2);
					}
				} catch (Throwable t) {
					LOG.error(ENCODED_STRINGS[24] +
						MethodExecutionEnvironment.toString(
							object,
							className,
							methodName,
							params,
							thrown,
							returnValue) + ENCODED_STRINGS[10] + getExitPointType() + ENCODED_STRINGS[28] + txCtx2, t);
				}
			}
		} finally {
			if (exitContext.isOwnedBy(stackFrameContext)) {
				if (isTrace) {
					LOG.trace(ENCODED_STRINGS[29] + txCtx.toString());
				}

				// After this, getExitCallContext returns null until the next exit call starts.
				txCtx.setExitCallContext((ExitCallContext) null);

				EumRecorder.clear(txCtx2);

				CacheKey cacheKey = agentContext.getInterceptionContext().getCacheKey();

				// The context is cached only for snapshot-requiring interceptors with an enabled
				// cache key on a tracked transaction, and not when a hook rejected the call.
				if (requiresSnapshot() &&
					cacheKey.isEnabled() &&
					agentContext.isTracked(txCtx2) &&
					lastTxCtx)
				{
					cacheKey.store(exitContext);
				}
			}
		}

		if (isTrace) {
			LOG.trace(ENCODED_STRINGS[26]);
		}
	}

	/**
	 * Records one finished call in a fixed order: statistics through reportExitCall, then the
	 * onCallSkipped hook when a TransactionContext2 exists, then an ErrorInfo built from the
	 * thrown exception and the context's error source, and finally snapshot entries carrying that
	 * same ErrorInfo. errorInfo stays null when nothing was thrown.
	 */
	private void recordExitCall(
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		TransactionContext2 txCtx2,
		ThreadContext threadCtx,
		TransactionContext txCtx,
		ExitCallContext exitContext,
		boolean isAsyncExitPoint,
		Level level)
	{
		final boolean isTrace = Level.TRACE.isGreaterOrEqual(level);

		if (isTrace) {
			LOG.trace(ENCODED_STRINGS[3] + txCtx2 + ENCODED_STRINGS[4] + MethodExecutionEnvironment.toString(
				object, className, methodName, params, thrown, returnValue) + "");
		}

		// Read once so the statistics and the snapshot entries use the same duration.
		final int timeTakenInNanos = exitContext.getTimeTaken();

		reportExitCall(txCtx2, exitContext, threadCtx, object, className, methodName, params, thrown, returnValue, timeTakenInNanos, level);

		if (txCtx2 != null) {
			onCallSkipped(txCtx2, object, className, methodName, params, thrown,
				returnValue, exitContext.hasCallDetails());
		}

		ErrorInfo errorInfo = null;
		if (thrown != null) {
			errorInfo = ErrorFactory.create(thrown, exitContext.getErrorSource());

			TransactionMonitorService.getTransactionMonitor().getErrorRecorder().addError(errorInfo);
		}

		captureSnapshot(object, className, methodName, params, thrown, returnValue, txCtx2,
			threadCtx, txCtx, exitContext, isAsyncExitPoint, timeTakenInNanos, errorInfo, level);
	}

	/**
	 * Adds snapshot entries only for calls with a unique id, when snapshots are enabled and the
	 * governing context is not suspended. With flowFlag off, the first branch whose condition
	 * matches returns after recording, so a call yields at most one kind of entry. Example: a
	 * non-async call with no error, in a transaction not capturing a snapshot, taking at least
	 * SnapshotConfig2.slowCallThreshold, skips the first two branches and is recorded by the third
	 * through createExitCall(true).
	 */
	private void captureSnapshot(
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		TransactionContext2 txCtx2,
		ThreadContext threadCtx,
		TransactionContext txCtx,
		ExitCallContext exitContext,
		boolean isAsyncExitPoint,
		int timeTakenInNanos,
		ErrorInfo errorInfo,
		Level level)
	{
		if (exitContext.getUniqueCallId() != null &&
			isSnapshotEnabled() &&
			((txCtx2 != null) ? !txCtx2.isSuspended() : !threadCtx.isSuspended()))
		{
			// A snapshot-capturing transaction records the call unless it is excluded, but slow or
			// forced calls are recorded even when excluded.
			if (txCtx2 != null &&
				txCtx2.isCapturingSnapshot() &&
				(!exitContext.isExcludedFromSnapshot() ||
					timeTakenInNanos >= SnapshotConfig2.slowCallThreshold || exitContext.isForceCapture()))
			{
				// Async calls inside a long-running transaction are skipped unless forced; their
				// pending call graph calls are cleared instead.
				boolean longAsync = isAsyncExitPoint && txCtx2.isLongRunning();

				if (!longAsync || exitContext.isForceCapture()) {
					SnapshotExitCall call = buildExitCall(txCtx2, className, methodName,
						timeTakenInNanos, errorInfo, exitContext, threadCtx);

					if (txCtx != null && !txCtx.isIgnoringCallDetails()) {
						addCallDetails(exitContext, object, className, methodName, params, thrown,
							returnValue, call);
					}

					addCallProperties(call, exitContext);
					reportCallToBackend(txCtx2, object, className, methodName, params, thrown,
						returnValue, call, exitContext, level);

					if (isAsyncExitPoint) {
						// Async entries are also kept on the transaction context; synchronous ones
						// go only to the call graph through reportCallToBackend.
						txCtx.addExitCall(call);
					}

					txCtx.onExitCallRecorded();

					if (TransactionMonitor.flowFlag) {
						TransactionMonitorService.getTransactionMonitor().getCallGraphTracker().clearCalls(txCtx2);
					}
				} else {
					TransactionMonitorService.getTransactionMonitor().getCallGraphTracker().clearCalls(txCtx2);
				}

				if (!TransactionMonitor.flowFlag) {
					return;
				}
			}

			// Async calls outside the branch above still get an entry when they failed, exceeded
			// the call graph tracker's threshold, or were forced.
			if (isAsyncExitPoint &&
				(thrown != null || timeTakenInNanos >= TransactionMonitorService
					.getTransactionMonitor().getCallGraphTracker().getCallThreshold() || exitContext.isForceCapture()))
			{
				if (!txCtx.isLongRunning() || exitContext.isForceCapture()) {
					SnapshotExitCall call = buildExitCall(txCtx2, className, methodName,
						timeTakenInNanos, errorInfo, exitContext, threadCtx);

					if (!txCtx.isIgnoringCallDetails()) {
						addCallDetails(exitContext, object, className, methodName, params, thrown,
							returnValue, call);
					}

					addCallProperties(call, exitContext);

					txCtx.addExitCall(call);

					txCtx.onExitCallRecorded();

					if (!TransactionMonitor.flowFlag) {
						return;
					}
				}

				// The call graph is only cleared for a transaction that is capturing a snapshot.
				if (txCtx2 == null || !txCtx2.isCapturingSnapshot()) {
					return;
				}

				TransactionMonitorService.getTransactionMonitor().getCallGraphTracker().clearCalls(txCtx2);

				if (!TransactionMonitor.flowFlag) {
					return;
				}
			}

			// Synchronous calls get an entry from the context itself when they failed, belong to
			// the JMS or CUSTOM_ASYNC types, were slow or were forced; the error is recorded on
			// the context too.
			if (!isAsyncExitPoint &&
				(thrown != null ||
					getExitPointType() == TransactionExitPointType.JMS ||
					getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC ||
					timeTakenInNanos >= SnapshotConfig2.slowCallThreshold ||
					exitContext.isForceCapture()))
			{
				SnapshotExitCall call = txCtx.createExitCall(true);

				if (txCtx2 != null && !txCtx2.isIgnoringCallDetails()) {
					addCallDetails(exitContext, object, className, methodName, params, thrown,
						returnValue, call);
				}
				addCallProperties(call, exitContext);
				txCtx.recordError(errorInfo);
				txCtx.onExitCallRecorded();

				if (!TransactionMonitor.flowFlag) {
					return;
				}
			}

			// Thread-only contexts still record the error and count the call for non-excluded
			// synchronous calls, without building an entry.
			if (!isAsyncExitPoint && txCtx2 == null && threadCtx != null && !exitContext.isExcludedFromSnapshot()) {
				txCtx.recordError(errorInfo);
				txCtx.onExitCallRecorded();
			}
		}
	}

	/**
	 * Subclasses override this to opt out; it gates captureSnapshot and call completion tracking
	 * in onMethodEnd2.
	 */
	protected boolean isSnapshotEnabled() {
		return true;
	}

	private boolean shouldTrackObject(Object object) {
		return ObjectUtil.isTrackable(object);
	}

	/**
	 * Adds the entry to the call graph tracker for this transaction, then, if ObjectUtil accepts
	 * the return value, hands that value and the entry to JdbcExitCallTracker.startSnapshotCall.
	 */
	private void reportCallToBackend(
		TransactionContext2 txCtx2,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		SnapshotExitCall call,
		ExitCallContext exitContext,
		Level level)
	{
		// we should capture local debug level flags to be consistent in all methods
		final boolean isDebug = Level.DEBUG.isGreaterOrEqual(level);

		TransactionMonitorService.getTransactionMonitor().getCallGraphTracker().addCall(txCtx2,
			call, getExitPointType(), exitContext);

		if (isDebug) {
			LOG.debug(ENCODED_STRINGS[2] + MethodExecutionEnvironment.toString(
				object, className, methodName, params, thrown, returnValue) + ENCODED_STRINGS[1] + call.getTimeTakenInMillis() +
				ENCODED_STRINGS[0] + getExitPointType());
		}

		if (shouldTrackObject(returnValue)) {
			JdbcExitCallTracker.startSnapshotCall(returnValue, call);
		}
	}

	/**
	 * Builds a snapshot entry from the exit call context. A non-null ErrorInfo sets an error count
	 * of 1 with details from getErrorDetails. The sequence number comes from the transaction when
	 * present, otherwise from the thread context, which must then be non-null. With a sequence
	 * prefix and flowFlag off, the counter joins prefix and number; in every other case it is the
	 * number alone.
	 */
	private SnapshotExitCall buildExitCall(
		TransactionContext2 txContext,
		String className,
		String methodName,
		int timeTakenInNanos,
		ErrorInfo errorInfo,
		ExitCallContext exitContext,
		ThreadContext threadContext)
	{
		boolean flowFlag = TransactionMonitor.flowFlag;
		boolean isNested = exitContext.isNested();
		SnapshotExitCall call = new SnapshotExitCall();
		String signature = className + "" + methodName;

		if (errorInfo != null) {
			call.setErrorCount(1);
			String errorDetails = getErrorDetails(errorInfo);
			call.setErrorDetails(errorDetails);
		}

		call.setCallingMethod(signature);

		String sequenceNamespace = (txContext != null) ?
			txContext.getSequencePrefix() :
			null;
		int sequenceNumber = (txContext != null) ?
			txContext.getCallSequence() :
			threadContext.getCallSequence();
		String seqContext = null;

		if (sequenceNamespace != null) {
			seqContext = sequenceNamespace + "" + sequenceNumber;
			if (flowFlag) {
				seqContext = sequenceNumber + "";
			}

			call.setSnapshotSequenceCounter(seqContext);
		} else {
			seqContext = sequenceNumber + "";
			call.setSnapshotSequenceCounter(seqContext);
		}

		if (shouldCaptureSnapshot()) {
			if (isNested) {
				call.setTimeTakenInNanos(timeTakenInNanos);

				long millis = TimeFormatter.nanosToMillis(timeTakenInNanos);

				call.setTimeTakenInMillis((int) millis);

				if (flowFlag) {
					call.setTimeTakenInMillis(timeTakenInNanos);
				}
			} else {
				call.setTimeTakenInMillis(timeTakenInNanos);
			}
		}

		// Component, type, name, custom id and nested async calls are set on every entry, whether
		// or not timing was set above.
		call.setToComponentId(exitContext.getToComponentId());

		call.setType(getExitPointType());
		call.setExitPointName(getExitPointName());
		call.setCustomExitPointId(getCustomExitPointId(exitContext));
		call.setNestedAsyncCalls(exitContext.getNestedAsyncCalls());

		return call;
	}

	/**
	 * Returns null when the error has no details; subclasses may override to shape the text.
	 */
	protected String getErrorDetails(ErrorInfo errorInfo) {
		return errorInfo.getDetails() != null ? errorInfo.getDetails().toString() : null;
	}

	/**
	 * No-op hook; recordExitCall calls it after the statistics for every recorded call that has a
	 * TransactionContext2, passing whether the context has call details.
	 */
	protected void onCallSkipped(
		TransactionContext2 ctx,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		boolean hasCallDetails)
	{
	}

	@Override
	public abstract int getInterceptorId();

	@Override
	public abstract String getName();

	@Override
	public abstract String getDescription();

	/**
	 * @return <code>true</code> if the exit call should not be captured.
	 */
	protected boolean shouldSkipExitCall(TransactionContext2 ctx) {
		// A disabled exit point is always skipped.
		if (TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isExitPointDisabled(getExitPointType())) {
			return true;
		} else if (TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType())) {
			// Snapshot-only exit points are kept only in a transaction that is capturing a
			// snapshot, and even then are skipped when disabled in snapshots.
			if (ctx == null || !ctx.isCapturingSnapshot()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace(ENCODED_STRINGS[48] +
						getExitPointType() + "");
				}

				return true;
			}

			return TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isDisabledInSnapshot(getExitPointType());
		}

		return false;
	}

	/**
	 * Lets the subclass's handler identify the call. No handler means false, so the callers finish
	 * and detach the call. After onInvocation, a call routed to an overflow backend is flagged
	 * capturedOnEnd; if that backend is not registered the method returns false, and otherwise the
	 * overflow backend becomes the call's backend. The context is then passed to CallRecorder, and
	 * its reportable flag decides whether tracking continues.
	 */
	private boolean runExitCallHooks(
		ExitCallContext exitContext,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		TransactionContext txContext)
	{
		ExitCallHandler handler = createExitCallHandler(
			object, className, methodName, params, thrown, returnValue, txContext, exitContext);

		if (handler == null) {
			// this hook is not intercepting this call
			return false;
		}

		handler.onInvocation(object, className, methodName, params, thrown, returnValue, txContext, exitContext);

		// call was routed to a overflow backend
		if (exitContext.getExitCallInfo() != null && exitContext.getExitCallInfo().isOverflowBackend()) {
			exitContext.setCapturedOnEnd(true);

			if (!exitContext.getExitCallInfo().isOverflowBackendRegistered()) {
				return false;
			} else {
				exitContext.setBackend(exitContext.getExitCallInfo().getOverflowBackend());
			}
		}

		CallRecorder.record(exitContext);

		return exitContext.isReportable();
	}

	/**
	 * Subclasses with custom exit points return an id other than NOT_SET.
	 */
	protected long getCustomExitPointId(ExitCallContext exitContext) {
		return NOT_SET;
	}

	/**
	 * Subclasses whose getCustomExitPointId can be positive must override this, because
	 * reportExitCall calls it for such ids and this default throws.
	 */
	protected String getCustomExitPointName(ExitCallContext exitContext) {
		throw new IllegalStateException(ENCODED_STRINGS[46] +
			getExitPointType() +
			ENCODED_STRINGS[47] +
			getExitPointName());
	}

	private boolean hasCustomExitPointId(ExitCallContext exitContext) {
		return getCustomExitPointId(exitContext) != NOT_SET;
	}

	/**
	 * Builds the call data that reportExitCall attaches to the context for thread-only contexts
	 * that collect call info. captureSnapshot is false for snapshot-only exit point types even
	 * when shouldCaptureSnapshot is true.
	 */
	private ExitCallData createCallInfo(
		ExitCallContext exitContext,
		Throwable thrown,
		int timeTakenInNanos,
		String uniqueCallId,
		ExitCallInfo callInfo)
	{
		ExitCallData callData = new ExitCallData();

		callData.exitPointType = getExitPointType();
		callData.customExitPointId = getCustomExitPointId(exitContext);
		callData.exitPointName = getExitPointName();
		callData.customExitPoint = hasCustomExitPointId(exitContext);
		callData.uniqueCallId = uniqueCallId;
		callData.exitCallInfo = callInfo;
		callData.error = (thrown != null);
		callData.timeTaken = timeTakenInNanos;
		callData.captureSnapshot = TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType()) == false &&
			shouldCaptureSnapshot();

		return callData;
	}

	/**
	 * A thread-only context stores ExitCallData on the exit call context and records nothing else.
	 * With a transaction, statistics go both to the business transaction's exit call stats and to
	 * the global stats: by unique call id when the call was identified, otherwise by the attached
	 * ExitCallInfo. Failures are logged as warnings and never propagate into onMethodEnd2.
	 */
	protected void reportExitCall(
		TransactionContext2 txCtx2,
		ExitCallContext exitContext,
		ThreadContext threadCtx,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		int timeTakenInNanos,
		Level level)
	{
		boolean flowFlag = TransactionMonitor.flowFlag;

		if (txCtx2 == null && threadCtx != null) {
			if (exitContext != null && threadCtx.isCollectingCallInfo()) {
				ExitCallData callInfo = createCallInfo(exitContext, thrown, timeTakenInNanos,
					exitContext.getUniqueCallId(), exitContext.getExitCallInfo());

				exitContext.setCallData(callInfo);
			}

			return;
		}

		try {
			final String uniqueCallId = exitContext.getUniqueCallId();
			final List callers = txCtx2.getCallerChain();

			BusinessTransaction2 atxSegment = txCtx2.getBusinessTransaction();

			// Without a business transaction nothing is recorded.
			if (atxSegment != null) {
				final boolean shouldCaptureSnapshot = TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType()) == false &&
					shouldCaptureSnapshot();
				boolean reportCallInfo = true;

				if (uniqueCallId != null) {
					boolean customReported = false;

					// Custom exit points with an id record a custom call; with flowFlag off that
					// replaces the standard recording below, and with it on both are done.
					if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(exitContext)) {
						final String exitPointName = getCustomExitPointId(exitContext) > 0 ? getCustomExitPointName(exitContext) : getExitPointName();

						atxSegment.getExitCallStats().recordCustomCall(
							txCtx2, uniqueCallId, getExitPointType(), callers,
							exitPointName, shouldCaptureSnapshot,
							timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());

						TransactionMonitorService.getTransactionMonitor().getGlobalExitCallStats().recordCustomCall(
							txCtx2, uniqueCallId, getExitPointType(), callers,
							exitPointName, shouldCaptureSnapshot,
							timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());

						customReported = !flowFlag;
					}

					if (!customReported) {
						atxSegment.getExitCallStats().recordCall(
							txCtx2, uniqueCallId, getExitPointType(), getExitPointName(), callers,
							shouldCaptureSnapshot, timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());

						TransactionMonitorService.getTransactionMonitor().getGlobalExitCallStats().recordCallWithCallers(
							txCtx2, callers, uniqueCallId, getExitPointType(), getExitPointName(), shouldCaptureSnapshot,
							timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());

						// The exit point stats only count calls that carry a correlation.
						if (exitContext.getCorrelation() != null) {
							TransactionMonitorService.getTransactionMonitor().getExitPointStats().recordExitPoint(
								getExitPointType(), getExitPointName(), timeTakenInNanos, thrown != null);
						}
					}

					// Identified calls skip the call info recording unless they have call details
					// and flowFlag is on.
					reportCallInfo = false;

					if (exitContext.hasCallDetails()) {
						TransactionMonitorService.getTransactionMonitor().getCallDetailsRecorder().recordCallDetails(
							uniqueCallId, getExitPointType(), getExitPointName(),
							shouldCaptureSnapshot, timeTakenInNanos, thrown != null, exitContext.isNested());

						reportCallInfo = flowFlag;
					}
				}

				if (reportCallInfo) {
					// recordExitCall runs before the finally block in onMethodEnd2 detaches the
					// context, so this still returns the context being recorded.
					ExitCallInfo callInfo = txCtx2.getExitCallContext().getExitCallInfo();

					if (callInfo != null) {
						if (getExitPointType() == TransactionExitPointType.CUSTOM && hasCustomExitPointId(exitContext)) {
							final String exitPointName = getCustomExitPointId(exitContext) > 0 ? getCustomExitPointName(exitContext) : getExitPointName();

							atxSegment.getExitCallStats().recordCustomCallInfo(
								txCtx2, callInfo, getExitPointType(), callers,
								exitPointName, shouldCaptureSnapshot, timeTakenInNanos, thrown != null,
								exitContext.isNested(), exitContext, exitContext.hasCallDetails());

							// With flowFlag on, custom calls are also recorded as standard call
							// info.
							if (flowFlag) {
								atxSegment.getExitCallStats().recordCallInfo(
									txCtx2, callInfo, getExitPointType(), getExitPointName(), callers,
									shouldCaptureSnapshot, timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());
							}
						} else {
							atxSegment.getExitCallStats().recordCallInfo(
								txCtx2, callInfo, getExitPointType(), getExitPointName(), callers,
								shouldCaptureSnapshot, timeTakenInNanos, thrown != null, exitContext.isNested(), exitContext, exitContext.hasCallDetails());
						}
					}
				}

				if (Level.DEBUG.isGreaterOrEqual(level)) {
					LOG.debug(ENCODED_STRINGS[42] + atxSegment + ENCODED_STRINGS[44] + shouldCaptureSnapshot);
				}
			}
		} catch (Throwable t) {
			LOG.warn(ENCODED_STRINGS[45] +
				MethodExecutionEnvironment.toString(threadCtx, className, methodName, params, thrown, returnValue) + ENCODED_STRINGS[41] +
				getExitPointType() + ENCODED_STRINGS[43] + txCtx2, t);
		}
	}

	/**
	 * Defaults to requiresSnapshot; overriding it changes the snapshot flag in statistics, call
	 * data and entry timing.
	 */
	protected boolean shouldCaptureSnapshot() {
		return requiresSnapshot();
	}

	/**
	 * Default false, so the end-time hook path in onMethodEnd2 only runs for subclasses that
	 * override this.
	 */
	protected boolean isAsyncCall(ExitCallContext exitContext) {
		return false;
	}

	/**
	 * Called on the background path of onMethodBegin2. Dumps a stack trace when a configuration
	 * flag is on and the exit point is not snapshot-only; any failure, including configuration
	 * lookup, is logged at debug level and swallowed.
	 */
	protected void flushState() {
		try {
			if (TransactionMonitorService.getTransactionMonitor().getConfiguration().getBoolean(ENCODED_STRINGS[33]) &&
				TransactionMonitorService.getTransactionMonitor().getExitPointConfig().isSnapshotOnly(getExitPointType()) == false)
			{
				StackDumpReporter.dumpStackTrace();
			}
		} catch (Throwable t) {
			LOG.debug(ENCODED_STRINGS[34], t);
		}
	}

	/**
	 * Gates recordExitCall and the cache store in onMethodEnd2.
	 */
	protected abstract boolean requiresSnapshot();

	protected abstract boolean isCallTracked(ExitCallContext exitContext);

	protected abstract ExitCallHandler createExitCallHandler(
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		TransactionContext txContext,
		ExitCallContext exitContext);

	/**
	 * Decides whether onMethodBegin2 captures state for the given stack frame index.
	 */
	protected abstract boolean shouldCaptureAtLevel(int stackFrameIndex);

	/**
	 * The end-time counterpart used by onMethodEnd2.
	 */
	protected abstract boolean shouldCaptureOnEnd(int stackFrameIndex);

	protected abstract void captureState(
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		TransactionContext2 txCtx,
		int stackFrameIndex);

	protected abstract void addCallDetails(
		ExitCallContext exitContext,
		Object object,
		String className,
		String methodName,
		Object[] params,
		Throwable thrown,
		Object returnValue,
		SnapshotExitCall snapshotCall);

	protected abstract TransactionExitPointType getExitPointType();

	/**
	 * Default name derived from the exit point type; it appears in statistics, call data and
	 * snapshot entries, and subclasses may override it.
	 */
	protected String getExitPointName() {
		TransactionExitPointType type = getExitPointType();
		return EnumUtils.enumNameCopy(type, type);
	}

	@Override
	public int getPriority() {
		return 6000;
	}

	/**
	 * Adds the exit call's measured values to the call's existing properties.
	 *
	 * @param snapshotExitCall
	 * @param context
	 */
	private void addCallProperties(SnapshotExitCall snapshotExitCall, ExitCallContext context) {
		// Merges the context's measured values into the entry's properties. Nothing is added when
		// both elapsed time and CPU time are zero or below, even if other measures are positive:
		// elapsed 0, CPU 0 and heap usage 500 leaves the properties unchanged. Otherwise each
		// positive measure is written under its own key.
		if (snapshotExitCall == null || context == null) {
			return;
		}

		if (context.getElapsedTime() <= 0 && context.getCpuTime() <= 0) {
			return;
		}

		NameValuePair[] props = snapshotExitCall.getProperties();
		// Existing properties are kept; a measure whose key is already present replaces the old
		// value.
		Map<String, String> propsMap = props != null ?
			NameValuePair.convertNameValuePairsToMap(props) : new HashMap<String, String>();

		if (context.getElapsedTime() > 0) {
			propsMap.put(ENCODED_STRINGS[40], Long.toString(context.getElapsedTime()));
		}
		if (context.getUserCpuTime() > 0) {
			propsMap.put(ENCODED_STRINGS[38], Long.toString(context.getUserCpuTime()));
		}
		if (context.getSystemCpuTime() > 0) {
			propsMap.put(ENCODED_STRINGS[36], Long.toString(context.getSystemCpuTime()));
		}
		if (context.getCpuTime() > 0) {
			propsMap.put(ENCODED_STRINGS[37], Long.toString(context.getCpuTime()));
		}
		if (context.getAllocationDelta() > 0) {
			propsMap.put(ENCODED_STRINGS[35], Long.toString(context.getAllocationDelta()));
		}
		if (context.getHeapUsage() > 0) {
			propsMap.put(ENCODED_STRINGS[39], Long.toString(context.getHeapUsage()));
		}

		// Written back as an ordered array, replacing the entry's previous properties.
		props = NameValuePair.convertMapToOrderedNameValuePairs(propsMap);

		snapshotExitCall.setProperties(props);
	}
	static {
		// Static initializers run in textual order, so this runs before ENCODED_STRINGS is filled
		// and cannot use that array.
		String loggerName = decodeString(decodeCharArray(""));
		LOG = Logger.getLogger(loggerName);
	}
	/**
	 * Message fragments for every log call and exception in the class, built once at class
	 * initialization; the code refers to them only by index.
	 */
	private static final String[] ENCODED_STRINGS = {
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray("")), decodeString(decodeCharArray("")), decodeString(decodeCharArray("")),
		decodeString(decodeCharArray(""))
	};

	/**
	 * A one-character value has its character XORed with a fixed character; longer or empty values
	 * come back unchanged. toCharArray yields a fresh array, so mutating it later leaves the
	 * source string untouched.
	 */
	private static char[] decodeCharArray(String value) {
		char[] chars = value.toCharArray();
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ '^');
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five key characters chosen by its index modulo 5,
	 * then interns the result so repeated values share one instance.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			char c = chars[i];
			chars[i] = (char) (c ^ (char) switch (i % 5) {
			case 0:
				yield 'N';
			case 1:
				yield '/';
			case 2:
				yield 'y';
			case 3:
				yield '`';
			default:
				yield '^';
			});
		}
		return new String(chars).intern();
	}
}
