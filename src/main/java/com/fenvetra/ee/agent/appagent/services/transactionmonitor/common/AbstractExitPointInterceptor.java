package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.CacheKey;
import com.fenvetra.ee.agent.appagent.services.bciengine.AbstractMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotConfig2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.PrioritizedInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThreadContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.EumRecorder;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public abstract class AbstractExitPointInterceptor extends AbstractMethodInterceptor
        implements PrioritizedInterceptor {

    private static final Logger logger;
    private final boolean debugEnabled = logger.isDebugEnabled();
    private final boolean traceEnabled = logger.isTraceEnabled();
    protected static final long NO_VALUE = -1L;
    protected TransactionContext2 currentTransaction;
    protected ExitCallContext exitCall;

    // Decodes an obfuscated string constant with a rotating five-character XOR key.
    private static String xorDecrypt(char[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] ^= getXorKey(i);
        }
        return new String(buffer).intern();
    }

    private static char getXorKey(int i) {
        switch (i % 5) {
            case 0:
                return '\u000B';
            case 1:
                return '[';
            case 2:
                return '\r';
            case 3:
                return 'w';
        }
        return '[';
    }

    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 1) {
            int index = 0;
            chars[index] = (char) (chars[index] ^ 0x5B);
        }
        return chars;
    }

    private static final String[] encodedStrings = new String[]{
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars("")),
            xorDecrypt(toXorChars(""))};

    @Override
    public void onMethodBegin(MethodExecutionEnvironment methodExecutionEnvironment) {
        boolean trace = TransactionMonitor.pc;
        boolean dbgOn = logger.isDebugEnabled();
        boolean traceOn = logger.isTraceEnabled();
        if (traceOn) {
            logger.trace(encodedStrings[6] + (
                            methodExecutionEnvironment != null ?
                                    methodExecutionEnvironment.toString() :
                                    encodedStrings[3]
                    )
            );
        }
        this.exitCall = null;
        this.currentTransaction = TransactionMonitorService.getAgentContext().getCurrentTransaction();
        TransactionContext localContext = TransactionMonitorService.getAgentContext().getThreadContext();
        if (this.currentTransaction == null && localContext == null) {
            if ((isSnapshotCapable()) && (TransactionMonitorService.getAgentContext().isOrphanExitCallSnapshotEnabled())) {
                startSnapshot(methodExecutionEnvironment, null);
            }
            checkSnapshotTrigger();
            return;
        }
        if (shouldSkipExitCall(this.currentTransaction)) {
            return;
        }
        TransactionContext ctx = this.currentTransaction;
        if (this.currentTransaction == null) {
            ctx = localContext;
        }
        try {
            if (traceOn) {
                logger.trace(encodedStrings[0] + this.currentTransaction +
                            encodedStrings[1] + methodExecutionEnvironment + "");
            }
            boolean newCall = false;
            ExitCallContext currentCall = ctx.getExitCall();
            if (currentCall == null) {
                currentCall = createCallState(methodExecutionEnvironment);
                if (currentCall == null) {
                    logger.debug(encodedStrings[5]);
                    return;
                }
                ctx.setExitCall(currentCall);
                newCall = true;
                if (logger.isDebugEnabled()) {
                    logger.debug(encodedStrings[10] + currentCall.toString());
                    if (trace) {
                        logger.debug(encodedStrings[11] + currentCall.toString());
                    }
                }
            } else if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[11] + currentCall.toString());
            }

            if ((shouldResolveExitCall()) &&
                    (currentCall.getToComponentId() == null) &&
                    (currentCall.getExitCallInfo() == null) &&
                    (!resolveExitCallInfo(currentCall, methodExecutionEnvironment, ctx))) {
                if ((this.currentTransaction != null) && (isSnapshotCapable()) && (isDeferredReporting())) {
                    ensureSnapshot(this.currentTransaction, currentCall, methodExecutionEnvironment);
                    if (!trace) {
                        ctx.setExitCall(null);
                        return;
                    }
                }
                if (this.currentTransaction == null) {
                    logger.debug(
                            encodedStrings[8]);
                    if (logger.isTraceEnabled()) {
                        logger.trace(
                                encodedStrings[12],
                                new Exception());
                    }
                }
                ctx.setExitCall(null);
                return;
            }
            this.exitCall = currentCall;
            if ((this.currentTransaction != null) &&
                    (newCall)) {
                this.currentTransaction.incrementExitCallSequence();
                currentCall.setSequence(ctx.getExitCallSequence());
                if (this.currentTransaction.isSnapshotting()) {
                    if (!this.currentTransaction.isCompleted()) {
                        TransactionMonitorService.getAgentContext().getSnapshotTracker().onExitCallStart(this.currentTransaction, getExitPointType(), currentCall);
                    }
                }
            }

            if ((isSnapshotCapable()) && (isDeferredReporting())) {
                ensureSnapshot(this.currentTransaction, currentCall, methodExecutionEnvironment);
            }
            if (dbgOn) {
                logMessage(encodedStrings[2] + getName() + encodedStrings[4] + currentCall);
            }
        } catch (Throwable t) {
            if (ErrorClassifier.isSevere(t)) {
                logger.error(encodedStrings[9] + methodExecutionEnvironment + encodedStrings[7] +
                            getExitPointType() + encodedStrings[13] + this.currentTransaction, t);
                if (!trace) {
                    return;
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(encodedStrings[9] + methodExecutionEnvironment + encodedStrings[7] +
                            getExitPointType() + encodedStrings[13] + this.currentTransaction, t);
            }
        }
    }

    @Override
    public void onMethodEnd(MethodExecutionEnvironment methodExecutionEnvironment) {
        boolean trace = TransactionMonitor.pc;
        boolean dbgOn = logger.isDebugEnabled();
        boolean traceOn = logger.isTraceEnabled();
        AgentContext ctx = TransactionMonitorService.getAgentContext();

        if (traceOn) {
            logger.trace(encodedStrings[17] +
                        (methodExecutionEnvironment != null ?
                                methodExecutionEnvironment.toString() : encodedStrings[3]));
        }
        this.currentTransaction = ctx.getCurrentTransaction();
        ThreadContext localContext = ctx.getThreadContext();
        if (this.currentTransaction == null && localContext == null) {
            if (methodExecutionEnvironment.getThrownException() != null) {
                ctx.getErrorCollector().collect(ErrorFactory.create(methodExecutionEnvironment
                        .getThrownException(), null));
            }
            return;
        }
        TransactionContext callContext = this.currentTransaction;
        if (this.currentTransaction == null) {
            callContext = (TransactionContext) localContext;
        }
        ExitCallContext currentCall = callContext.getExitCall();
        if ((currentCall == null) || (!currentCall.isOwnedBy(this))) {
            return;
        }

        boolean isCallProtected = ExitCallTypes.isHighVolume(getExitPointType());
        // Cleared when the exit call could not be resolved, so it is not cached.
        boolean cacheExitCall = true;

        try {
            currentCall.stop();

            if (isTimingEnabled()) {
                if (!resolveExitCallInfo(currentCall, methodExecutionEnvironment, callContext)) {
                    if (this.currentTransaction != null) {
                        ctx.getSnapshotTracker().onExitCallRejected(this.currentTransaction);
                    }
                    cacheExitCall = false;
                    return;
                }
                if (isSnapshotReportable()) {
                    ensureSnapshot(this.currentTransaction, currentCall, methodExecutionEnvironment);
                }
            }
            if (isCollectingMetrics()) {
                if (traceOn) {
                    logger.trace(encodedStrings[15] +
                                this.currentTransaction + encodedStrings[1] + methodExecutionEnvironment + "");
                }
                int timeTakenInMillis = currentCall.getElapsedMillis();
                reportExitCall(this.currentTransaction, localContext, methodExecutionEnvironment, timeTakenInMillis, currentCall);
                if (this.currentTransaction != null) {
                    onExitCallEnd(this.currentTransaction, methodExecutionEnvironment);
                }
                ErrorInfo errorInfo = null;
                if (hasThrownException(methodExecutionEnvironment)) {
                    errorInfo = ErrorFactory.create(methodExecutionEnvironment
                                    .getThrownException(), currentCall.getErrorContext());
                    ctx.getErrorCollector().collect(errorInfo);
                }
                snapshotCalls:
                if ((currentCall.getToComponentId() != null) &&
                            (this.currentTransaction != null ? !this.currentTransaction.isCompleted() : !localContext.isCompleted())) {
                    if ((this.currentTransaction != null) && (this.currentTransaction.isSnapshotting())
                            && ((!currentCall.isSlowCallOnly()) ||
                                        (timeTakenInMillis >= SnapshotConfig2.batchSize))) {
                        if ((!isCallProtected) || (!this.currentTransaction.isExitCallLimitReached())) {
                            SnapshotExitCall snapshotCall = createSnapshotExitCall(this.currentTransaction, methodExecutionEnvironment, timeTakenInMillis, errorInfo);
                            recordSnapshotCall(methodExecutionEnvironment, snapshotCall);
                            reportSnapshotExitCall(this.currentTransaction, methodExecutionEnvironment, snapshotCall, currentCall);
                            if (isCallProtected) {
                                callContext.addSnapshotExitCall(snapshotCall);
                            }
                            callContext.onExitCallAdded();

                            if (trace) {
                                this.currentTransaction.getSnapshotState().incrementDroppedExitCalls();
                            }
                        } else {
                            this.currentTransaction.getSnapshotState().incrementDroppedExitCalls();
                        }

                        if (!trace) {
                            break snapshotCalls;
                        }
                    }
                    if ((isCallProtected) &&
                            (
                            (methodExecutionEnvironment.getThrownException() != null) || (timeTakenInMillis >= ctx.getSnapshotTracker().getSlowCallThresholdMillis())
                            )
                            ) {
                        if (!callContext.isExitCallLimitReached()) {
                            SnapshotExitCall snapshotCall = createSnapshotExitCall(this.currentTransaction, methodExecutionEnvironment, timeTakenInMillis, errorInfo);
                            recordSnapshotCall(methodExecutionEnvironment, snapshotCall);
                            callContext.addSnapshotExitCall(snapshotCall);
                            callContext.onExitCallAdded();

                            if (!trace) {
                                break snapshotCalls;
                            }
                        }
                        if ((this.currentTransaction == null) ||
                                    (!this.currentTransaction.isSnapshotting())) {
                            break snapshotCalls;
                        }
                        this.currentTransaction.getSnapshotState().incrementDroppedExitCalls();

                        if (!trace) {
                            break snapshotCalls;
                        }
                    }

                    if ((!isCallProtected) &&
                            ((methodExecutionEnvironment.getThrownException() != null) ||
                                    (getExitPointType() == TransactionExitPointType.JMS) ||
                                    (getExitPointType() == TransactionExitPointType.CUSTOM_ASYNC) || (timeTakenInMillis >= SnapshotConfig2.batchSize))) {
                        SnapshotExitCall dataCall = callContext.createExitCall(true);
                        recordSnapshotCall(methodExecutionEnvironment, dataCall);
                        callContext.addError(errorInfo);
                        callContext.onExitCallAdded();
                    }
                }
            }
            if (TransactionMonitorService.getAgentContext().isExitCallCountingEnabled()) {
                callContext.countExitCall(methodExecutionEnvironment.getThrownException() != null, this.currentTransaction);
            }
        } catch (Throwable t) {
            logger.error(encodedStrings[18] +
                        methodExecutionEnvironment + encodedStrings[7] + getExitPointType() +
                        encodedStrings[16] + this.currentTransaction, t);
        } finally {
            callContext.setExitCall(null);
            if (dbgOn) {
                logger.debug(encodedStrings[14] + callContext.toString());
            }
            EumRecorder.update(this.currentTransaction);
            CacheKey cacheKey = ctx.getInterceptionContext().getCacheKey();
            if ((isCollectingMetrics()) && (cacheKey.isActive()) &&
                        (ctx.shouldCacheExitCall(this.currentTransaction)) && (cacheExitCall)) {
                cacheKey.put(currentCall);
            }
        }
    }

    protected void onExitCallEnd(TransactionContext2 callContext, MethodExecutionEnvironment methodExecutionEnvironment) {
    }

    protected long getCustomExitPointId() {
        return NO_VALUE;
    }

    private boolean hasCustomExitPoint() {
        return getCustomExitPointId() != NO_VALUE;
    }

    protected boolean resolveExitCallInfo(ExitCallContext call, MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext callContext) {
        ExitCall lookup = createExitCall(methodExecutionEnvironment, callContext);
        if (lookup == null) {
            return false;
        }
        BackendKey backendKey = lookup.createExitCall();
        if (backendKey == null) {
            return false;
        }
        String identifier = CallRecorder.getComponentId(backendKey);
        if (identifier != null) {
            call.setToComponentId(identifier);
            if (!TransactionMonitor.pc) {
                return true;
            }
        }
        if (call.getExitCallInfo() == null) {
            call.setExitCallInfo(backendKey.getExitCallInfo());
        }
        if (debugEnabled) {
            logger.debug(encodedStrings[19] +
                        backendKey.getExitCallInfo());
        }
        return true;
    }

    protected void reportExitCall(TransactionContext2 callContext, ThreadContext threadContext, MethodExecutionEnvironment methodExecutionEnvironment, int timeTakenInMillis, ExitCallContext call) {
        if (callContext == null) {
            if (threadContext != null) {
                if (call == null) {
                    return;
                }
                if (threadContext.isCapturingExitCallData()) {
                    call.setExitCallData(buildExitCallData(methodExecutionEnvironment, timeTakenInMillis, call.getToComponentId(), call.getExitCallInfo()));
                    if (!TransactionMonitor.pc) {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
        if (callContext != null) {
            boolean shouldCapture = !TransactionMonitorService.getAgentContext().getExitPointConfig().isSnapshotOnly(getExitPointType());

            if (shouldCapture) {
                shouldCapture = shouldCaptureOnEnd();
            }

            reportExitPoint(
                    callContext,
                    callContext.getBusinessTransaction(),
                    callContext.getComponentEntries(),
                    callContext.getExitCall().getToComponentId(),
                    callContext.getExitCall().getExitPointType(),
                    callContext.getExitCall().getExitCallInfo(),
                    call,
                    timeTakenInMillis,
                    hasThrownException(methodExecutionEnvironment),
                    hasCustomExitPoint(),
                    getCustomExitPointId(),
                    getExitPointName(),
                    shouldCapture, callContext.getExitCall().isSync(), callContext.getExitCall().isProtected());
        }
    }

    private ExitCallData buildExitCallData(MethodExecutionEnvironment methodExecutionEnvironment, int timeTakenInMillis, String toComponentId, ExitCallInfo exitCallInfo) {
        ExitCallData data = new ExitCallData();
        data.exitPointType = getExitPointType();
        data.customExitPointId = getCustomExitPointId();
        data.customExitPoint = hasCustomExitPoint();
        data.toComponentId = toComponentId;
        data.exitPointName = getExitPointName();
        data.exitCallInfo = exitCallInfo;
        data.error = hasThrownException(methodExecutionEnvironment);
        data.timeTakenInMillis = timeTakenInMillis;

        boolean captureData = !TransactionMonitorService.getAgentContext().getExitPointConfig().isSnapshotOnly(getExitPointType());

        if (captureData) {
            captureData = shouldCaptureOnEnd();
        }
        data.captureTime = captureData;
        return data;
    }

    protected String getExitPointName() {
        return EnumUtils.describe(getExitPointType(), getExitPointType());
    }

    public static void reportExitCalls(TransactionContext callContext) {
        boolean trace = TransactionMonitor.pc;
        TransactionContext2 activeTransaction = TransactionMonitorService.getAgentContext().getCurrentTransaction();
        List<SnapshotExitCall> snapshotCalls = activeTransaction == null ? callContext
                    .getPendingExitCalls() : callContext.getExitCalls();
        for (SnapshotExitCall call : snapshotCalls) {
            int timeTakenInMillisAvg = call.getTimeTakenInMillis() / call.getCount();
            for (int i = 0; i < call.getCount(); i++) {
                if (activeTransaction == null) {
                    reportExitPoint(
                            activeTransaction,
                            null, null, call.getToComponentId(), call.getType(), null, null, timeTakenInMillisAvg, (call.getErrorCount() > 0), call.getCustomExitPointId() != NO_VALUE, call.getCustomExitPointId(), call.getExitPointName(), true, false, false);
                    if (!trace) {
                        continue;
                    }
                }

                reportExitPoint(
                        activeTransaction, activeTransaction.getBusinessTransaction(), activeTransaction.getComponentEntries(), call.getToComponentId(), call.getType(), null, null, timeTakenInMillisAvg, (call.getErrorCount() > 0), call.getCustomExitPointId() != NO_VALUE, call.getCustomExitPointId(), call.getExitPointName(), true, false, false);

                if (trace) {
                    break;
                }
            }

            if (trace) {
                return;
            }
        }
    }

    public static void reportExitCallData(TransactionContext2 callContext, ExitCallData data) {
        reportExitPoint(
                callContext, callContext != null ? callContext.getBusinessTransaction() : null, callContext != null ? callContext.getComponentEntries() : null, data.toComponentId, data.exitPointType, data.exitCallInfo, null, data.timeTakenInMillis, data.error, data.customExitPoint, data.customExitPointId, data.exitPointName, data.captureTime, false, false);
    }

    public static void releaseAsyncChildren(ThreadContext threadContext) {
        List<?> children = threadContext.getAsyncChildren();
        if (children != null) {
            children.clear();
        }
    }

    public static void reportExitPoint(TransactionContext2 callContext, BusinessTransaction2 businessTransaction, List<ComponentEntry> componentEntries, String toComponentId, TransactionExitPointType exitPointType, ExitCallInfo exitCallInfo, ExitCallContext exitCall, int timeTakenInMillis, boolean isError, boolean shouldCaptureSnapshot, long customExitPointId, String exitPointName, boolean shouldCapture, boolean sync, boolean protectedCall) {
        boolean trace = TransactionMonitor.pc;
        try {
            if (businessTransaction != null) {
                record:
                {
                    if (toComponentId != null) {
                        if (((exitPointType == TransactionExitPointType.CUSTOM) || (exitPointType == TransactionExitPointType.CUSTOM_ASYNC)) &&
                                    (shouldCaptureSnapshot)) {
                            String name = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
                            businessTransaction.getExitCallRecorder().recordCustomExitCall(callContext, toComponentId, exitPointType, componentEntries, name, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);
                            TransactionMonitorService.getAgentContext().getExitCallAggregator().aggregateCustomExitCall(callContext, toComponentId, exitPointType, componentEntries, exitPointName, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);

                            if (!trace) {
                                break record;
                            }
                        }

                        businessTransaction.getExitCallRecorder().recordExitCall(callContext, toComponentId, exitPointType, exitPointName, componentEntries, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);

                        TransactionMonitorService.getAgentContext().getExitCallAggregator().aggregateExitCall(callContext, componentEntries, toComponentId, exitPointType, exitPointName, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);
                        if (protectedCall) {
                            TransactionMonitorService.getAgentContext().getProtectedCallRecorder().recordProtectedCall(toComponentId, exitPointType, exitPointName, shouldCapture, timeTakenInMillis, isError, sync);
                        }
                        if (!hasSnapshotContext(callContext)) {
                            break record;
                        }
                        TransactionMonitorService.getAgentContext().getSnapshotStatistics().addExitCallSample(exitPointType, exitPointName, timeTakenInMillis, isError);
                        if (!trace) {
                            break record;
                        }
                    }
                    if (exitCallInfo != null) {
                        if (((exitPointType == TransactionExitPointType.CUSTOM) || (exitPointType == TransactionExitPointType.CUSTOM_ASYNC)) &&
                                    (shouldCaptureSnapshot)) {
                            String name = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
                            businessTransaction.getExitCallRecorder().recordCustomExitCallInfo(callContext, exitCallInfo, exitPointType, componentEntries, name, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);

                            if (trace) {
                                businessTransaction.getExitCallRecorder().recordExitCallInfo(callContext, exitCallInfo, exitPointType, exitPointName, componentEntries, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);
                            }
                        } else {
                            businessTransaction.getExitCallRecorder().recordExitCallInfo(callContext, exitCallInfo, exitPointType, exitPointName, componentEntries, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);
                        }
                    }
                }
                if ((!logger.isDebugEnabled()) || (ExitCallTypes.isHighVolume(exitPointType))) {
                    return;
                }
                logger.debug(encodedStrings[21] + businessTransaction +
                            encodedStrings[23] + shouldCapture);

                if (!trace) {
                    return;
                }
            }
            if (customExitPointId == NO_VALUE) {
                TransactionMonitorService.getAgentContext().getExitCallAggregator().aggregateExitCall(callContext, componentEntries, toComponentId, exitPointType, exitPointName, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);

                if (!trace) {
                    return;
                }
            }
            String customExitPointName = customExitPointId > 0L ? customExitPointId + "" : exitPointName;
            TransactionMonitorService.getAgentContext().getExitCallAggregator().aggregateCustomExitCall(callContext, toComponentId, exitPointType, componentEntries, customExitPointName, shouldCapture, timeTakenInMillis, isError, sync, exitCall, protectedCall);
        } catch (Throwable t) {
            logger.warn(encodedStrings[24] + (businessTransaction != null ? businessTransaction
                                .getName() : "") + encodedStrings[22] + exitPointType, t);
        }
    }

    private static boolean hasSnapshotContext(TransactionContext2 callContext) {
        return (callContext != null) &&
                (callContext.getExitCall() != null) &&
                (callContext.getExitCall().getSnapshotData() != null);
    }

    private void logMessage(String message) {
        if (!ExitCallTypes.isHighVolume(getExitPointType())) {
            logger.debug(message);
            if (!TransactionMonitor.pc) {
                return;
            }
        }
        if (traceEnabled) {
            logger.trace(message);
        }
    }

    protected void ensureSnapshot(TransactionContext2 callContext, ExitCallContext call, MethodExecutionEnvironment methodExecutionEnvironment) {
        InterceptionContext ic = TransactionMonitorService.getAgentContext().getInterceptionContext();

        if ((TransactionMonitorService.getAgentContext().getExitPointConfig().isSnapshotDisabled(getExitPointType(), call)) ||
                    (ic.isSnapshotSuppressed())) {
            return;
        }
        if (call.getToComponentId() != null) {
            if (call.isSnapshotStarted()) {
                return;
            }
            startSnapshot(methodExecutionEnvironment, callContext);
            call.setSnapshotStarted(true);

            if (!TransactionMonitor.pc) {
                return;
            }
        }
        if (!call.isSnapshotStarted()) {
            call.setUnresolved(true);
            startSnapshot(methodExecutionEnvironment, callContext);
            call.setSnapshotStarted(true);
        }
    }

    protected void reportSnapshotExitCall(TransactionContext2 callContext, MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotCall, ExitCallContext call) {
        TransactionMonitorService.getAgentContext().getSnapshotTracker().trackExitCall(callContext, snapshotCall, getExitPointType(), call);
        if (debugEnabled)
            logMessage(encodedStrings[27] + methodExecutionEnvironment + encodedStrings[25] +
                        snapshotCall.getTimeTakenInMillis() + encodedStrings[26] +
                        getExitPointType());
    }

    protected SnapshotExitCall createSnapshotExitCall(TransactionContext2 callContext, MethodExecutionEnvironment methodExecutionEnvironment, int timeTakenInMillis, ErrorInfo errorInfo) {
        ExitCallContext invocationContext = TransactionMonitorService.getAgentContext().getActiveExitCall();
        ThreadContext threadContext = TransactionMonitorService.getAgentContext().getThreadContext();
        SnapshotExitCall result = new SnapshotExitCall();
        if (errorInfo != null) {
            result.setErrorCount(1);
            result.setErrorDetails(getErrorDetails(errorInfo));
        }
        result.setCallingMethod(methodExecutionEnvironment.safeGetClassName() + "" +
                    methodExecutionEnvironment.getMethodName());

        String sequencePrefix = callContext != null ? callContext.getSequencePrefix() : null;
        int sequence = callContext != null ? callContext.getExitCallSequence() : threadContext
                    .getExitCallSequence();
        if (sequencePrefix != null) {
            result.setSnapshotSequenceCounter(sequencePrefix + "" + sequence);
            if (TransactionMonitor.pc)
                result.setSnapshotSequenceCounter(sequence + "");
        } else {
            result.setSnapshotSequenceCounter(sequence + "");
        }

        if (shouldCaptureOnEnd()) {
            result.setTimeTakenInMillis(timeTakenInMillis);
        }
        result.setToComponentId(invocationContext.getResolvedComponentId());
        result.setType(getExitPointType());
        result.setExitPointName(getExitPointName());
        return result;
    }

    protected boolean hasThrownException(MethodExecutionEnvironment methodExecutionEnvironment) {
        return methodExecutionEnvironment.getThrownException() != null;
    }

    protected String getErrorDetails(ErrorInfo errorInfo) {
        return errorInfo.getDetails() != null ? errorInfo.getDetails().toString() : null;
    }

    protected boolean shouldSkipExitCall(TransactionContext2 callContext) {
        if (TransactionMonitorService.getAgentContext().getExitPointConfig().isDisabled(getExitPointType())) {
            return true;
        }

        if (TransactionMonitorService.getAgentContext().getExitPointConfig().isSnapshotOnly(getExitPointType())) {
            if ((callContext == null) || (!callContext.isSnapshotting())) {
                if (traceEnabled) {
                    logger.trace(encodedStrings[20] +
                                getExitPointType() + "");
                }
                return true;
            }
            if (TransactionMonitorService.getAgentContext().getExitPointConfig().isSuppressedInSnapshot(getExitPointType())) {
                return true;
            }
        }
        return false;
    }

    protected boolean shouldCaptureOnEnd() {
        return isCollectingMetrics();
    }

    protected boolean isTimingEnabled() {
        return false;
    }

    protected void checkSnapshotTrigger() {
        try {
            if ((TransactionMonitorService.getAgentContext().getConfiguration().isFeatureEnabled(encodedStrings[28])) &&
                        (!TransactionMonitorService.getAgentContext().getExitPointConfig().isSnapshotOnly(getExitPointType()))) {
                StackDumpReporter.dumpStackTrace();
            }
        } catch (Throwable t) {
            logger.debug(encodedStrings[29], t);
        }
    }

    protected ExitCallContext createCallState(MethodExecutionEnvironment methodExecutionEnvironment) {
        return new ExitCallContext(this);
    }

    protected abstract boolean isCollectingMetrics();

    protected abstract boolean shouldResolveExitCall();

    protected abstract boolean isSnapshotCapable();

    protected abstract ExitCall createExitCall(
            MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext callContext);

    protected abstract void startSnapshot(MethodExecutionEnvironment methodExecutionEnvironment, TransactionContext2 callContext);

    protected abstract void recordSnapshotCall(MethodExecutionEnvironment methodExecutionEnvironment, SnapshotExitCall snapshotCall);

    protected abstract TransactionExitPointType getExitPointType();

    @Override
    public int getPriority() {
        return 3000;
    }

    protected boolean isDeferredReporting() {
        return true;
    }

    protected boolean isSnapshotReportable() {
        return false;
    }

    static {
        logger = Logger.getLogger(xorDecrypt(toXorChars("")));
    }
}
