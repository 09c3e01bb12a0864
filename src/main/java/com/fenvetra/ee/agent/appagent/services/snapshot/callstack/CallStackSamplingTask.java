/*
 * Drives call-stack sampling for one transaction's thread. Each run tick, exit call, parameter or
 * timed request captures a stack through StackTraceCapture, and the samples pass through
 * pendingSnapshot, where consecutive samples are merged, before they are submitted to the
 * CallGraph. Ticks come either from this task's own schedule on the EventContext or from a static
 * CallStackRegistry shared by fixed-interval tasks; with scaling on, the period doubles after
 * enough successful samples. Every path that reads or writes pendingSnapshot holds a
 * ConcurrencyLimiter permit, released in a finally block. Atomic flags for disabled, stop
 * requested, session active and suspended gate the work, and finalizeSnapshot ends the cycle by
 * flushing, pausing the graph and nulling callGraph so that later calls return early.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotMetrics;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallContext;
import com.fenvetra.ee.agent.util.ClockProvider;
import com.fenvetra.ee.agent.util.ExitCallTypes;
import com.fenvetra.ee.agent.util.SamplingTarget;
import com.fenvetra.ee.agent.util.ServiceRegistry;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCallUtil;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.AtomicFlagImpl;
import com.fenvetra.ee.util.javaspecific.AtomicLongValueImpl;
import com.fenvetra.ee.util.javaspecific.ConcurrencyLimiter;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.AtomicFlag;
import com.fenvetra.ee.util.spi.AtomicLongValue;
import com.fenvetra.ee.util.spi.BlockTimeSample;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.EventContext;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.TimeSource;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.TimeUnit;

/**
 * One instance serves one TransactionContext2, acting both as the periodic task whose run method
 * samples and as the hook that receives exit-call, parameter and session events.
 */
public final class CallStackSamplingTask
        implements JavaSpecificHook, SamplingTarget
{
    private static final Logger LOG = Logger.getLogger(decodeChars(toCharArrayMasked("")));

    public static final int DEFAULT_SAMPLE_FACTOR = 2;

    /**
     * Log message formats, indexed by the logging calls below; each entry is built once at class
     * load by the two character helpers at the end of the class.
     */
    private static final String[] messages = {decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")),
            decodeChars(toCharArrayMasked("")), decodeChars(toCharArrayMasked("")) };

    /**
     * Counter shared by all instances and incremented by each constructor, so the first task gets
     * creationTime 1, the next 2, and so on; this gives every task a distinct number in toString.
     */
    private static final AtomicLongValue clock = new AtomicLongValueImpl(
            0L);

    public final long creationTime;

    private final TransactionContext2 transaction;

    private final TimeSource blockTimeRecorder;

    /**
     * Non-final because finalizeSnapshot sets it to null. Methods that check it copy it into a
     * local first, so the null check and the later submits refer to the same graph even if the
     * field is cleared meanwhile.
     */
    private CallGraph callGraph;

    private final EventContext scheduler;

    private final boolean async;

    private final Snapshot.CpuTimeCapture cpuTimeCapture;

    private final CallStackSampler3 countTracker;

    /**
     * Set once by cancelSampling through compare-and-set; once true, run, addSample and
     * canCaptureSnapshot stop producing samples.
     */
    private final AtomicFlag stopRequested = new AtomicFlagImpl(
            false);

    /**
     * True between startSession and endSession. While it is true, run skips ticks whenever the
     * transaction has a snapshot reference, and sampleWithTimeout is allowed to capture.
     */
    private final AtomicFlag sessionActive = new AtomicFlagImpl(
            false);

    /**
     * Set by suspend and cleared by resume; run returns without sampling while it is set.
     */
    private final AtomicFlag suspended = new AtomicFlagImpl(false);

    /**
     * Holds the TimeUtil.now() value from the latest startSession and 0 when no session is open.
     * sampleWithTimeout captures only when it is positive and stamps the sample with it.
     */
    private final AtomicLongValue sampleTimer = new AtomicLongValueImpl(
            0L);

    /**
     * Handed to recordBlockTime when a session starts and cleared when the session ends.
     */
    private final SampleCollector sampleCollector = new SampleCollector(null);

    /**
     * Only disable sets this flag and nothing here clears it, so every entry point that checks
     * isDisabled stays a no-op for the rest of the task's life.
     */
    private final AtomicFlag disabled = new AtomicFlagImpl(false);

    /**
     * Copied from settings.isSamplingExhausted(). When true, the base interval comes from
     * computeInterval and run calls backoffInterval after each captured sample.
     */
    private final boolean scalingEnabled;

    /**
     * Null when the shared registry drives the task, when scheduling returned null, or after
     * cancelSampling; backoffInterval and describeState treat null as having no schedule of its
     * own.
     */
    private ScheduledTask scheduledTask;

    /**
     * Period in milliseconds for this task's own schedule; it starts at baseInterval and only
     * grows, by doubling in backoffInterval.
     */
    private int currentInterval;

    /**
     * Counts captured samples since the last reschedule; only backoffInterval resets it to 0, and
     * only when it doubles the period.
     */
    private int intervalCounter = 0;

    /**
     * Holds the most recent sample back so that the next one can be merged into it. It is
     * submitted to the graph when a merge fails or when a flush path runs.
     */
    private CallStackSample pendingSnapshot;

    private final int baseInterval;

    private final SamplingQualityTracker qualityTracker;

    private final boolean debugEnabled;

    /**
     * Collects capture durations. It is fed only when debug logging was on at construction, and
     * finalizeSnapshot prints it.
     */
    private final Counter sampleTimeStats;

    /**
     * Guards pendingSnapshot and the capture work; acquireSamplingPermit takes a permit and
     * releasePermit returns it.
     */
    public final ConcurrencyLimiter concurrencyLimiter;

    /**
     * Static, so all fixed-interval tasks share one CallStackRegistry and its timing instead of
     * each owning a schedule.
     */
    private static final CallStackRegistry globalRegistry = new CallStackRegistry();

    private final boolean fixedInterval;

    /**
     * Fetched lazily from SnapshotService3 during the first capture in sampleWithTimeout and kept
     * once non-null.
     */
    private SnapshotMetrics metrics;

    /**
     * Permit wait limit in microseconds; zero or a negative value makes acquireWithTimeout block
     * with no limit.
     */
    private final long timeoutMicros;

    /**
     * Reset on each recordSampleDuration call and printed by finalizeSnapshot.
     */
    private final Counter waitTimer;

    /**
     * Set at the start of every run call, including calls that return early, so describeState can
     * report the time since the last tick.
     */
    private long runStartTime;

    public CallStackSamplingTask(TransactionContext2 transactionContext, EventContext eventScheduler, CallStackSettings settings,
            CallStackSampler3 countTracker, CallGraph callGraph, int intervalStep, boolean activate, Snapshot.CpuTimeCapture blockCapture, boolean sessionState,
            boolean useUniformTimer, long timeout)
    {

        // Passes a null TimeSource, so the block-time recorder falls back to ClockProvider.get().
        this(transactionContext, eventScheduler, settings, countTracker, callGraph, intervalStep, activate, blockCapture, sessionState, useUniformTimer, null, timeout);
    }

    /**
     * Picks the base interval, stores the collaborators and optionally opens a session.
     * Registration with ServiceRegistry is the last step, so it happens only after every field is
     * set.
     */
    public CallStackSamplingTask(TransactionContext2 transactionContext, EventContext eventScheduler, CallStackSettings settings,
            CallStackSampler3 countTracker, CallGraph callGraph, int intervalStep, boolean isAsync, Snapshot.CpuTimeCapture blockCapture, boolean sessionState,
            boolean useUniformTimer, TimeSource timeSource, long timeoutInMicros)
    {
        creationTime = clock.incrementAndGet();

        this.qualityTracker = new SamplingQualityTracker();

        // Read once, so later changes to the logger level do not switch this task's debug-only
        // timing and messages on or off.
        debugEnabled = LOG.isDebugEnabled();

        this.sampleTimeStats = new CounterState();
        this.waitTimer = new CounterState();
        this.concurrencyLimiter = new ConcurrencyLimiter();

        if (debugEnabled)
        {
            LOG.debug(String.format(messages[26],
                    this,
                    callGraph));
        }
        this.transaction = transactionContext;
        this.scheduler = eventScheduler;
        this.countTracker = countTracker;
        this.scalingEnabled = settings.isSamplingExhausted();

        int minTraversals = settings.getDepthLimit(isAsync);

        // With scaling on, computeInterval receives intervalStep as its first argument and the
        // depth limit as its second, which makes the depth limit the starting interval. For
        // example, depth limit 10, intervalStep 100 and a rescheduling threshold of 3 give 40.
        // Without scaling the depth limit is used as the interval directly.
        this.baseInterval = scalingEnabled ? CallStackSamplingTask.computeInterval(intervalStep,
                minTraversals) : minTraversals;

        this.currentInterval = baseInterval;

        this.callGraph = callGraph;
        this.async = isAsync;
        this.cpuTimeCapture = blockCapture;
        this.fixedInterval = useUniformTimer;

        this.timeoutMicros = timeoutInMicros;

        if (timeSource == null)
        {
            this.blockTimeRecorder = ClockProvider.get();
        }
        else
        {
            this.blockTimeRecorder = timeSource;
        }

        // Opening the session here sets sampleTimer, so an exit call that arrives before any flush
        // can already capture.
        if (sessionState)
        {
            startSession();
        }

        ServiceRegistry.get()
                .register(this);
    }

    /**
     * Stamps the candidate with the transaction's request key, then starts ticks either through
     * the shared registry or through a schedule of this task's own.
     */
    public void beginSampling(Candidate snapshot)
    {

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[8],
                    toString()));
        }

        if (isDisabled())
        {
            return;
        }

        snapshot.setKey(transaction.getRequestKey());

        // Fixed-interval tasks never get a scheduledTask, so backoffInterval leaves them alone and
        // cancelSampling unregisters them from the registry instead.
        if (fixedInterval)
        {
            globalRegistry.register(this,
                    scheduler,
                    currentInterval);
            qualityTracker.recordInterval(globalRegistry.nextDelay(),
                    isSessionActive());
            return;
        }

        // currentInterval is passed for both timing arguments, in milliseconds, here and in
        // backoffInterval.
        scheduledTask = scheduler.schedule(this,
                currentInterval,
                currentInterval,
                AgentTimeUnit.MILLISECONDS);

        // A null result leaves scheduledTask null; the quality tracker then records no interval,
        // and only the debug message notes the failure.
        if (scheduledTask != null)
        {
            qualityTracker.recordInterval(currentInterval,
                    isSessionActive());
            if (debugEnabled)
            {
                LOG.debug(messages[7] + transaction.getThreadId()
                        + messages[6]
                        + isSessionActive());
            }
        }
        else if (debugEnabled)
        {
            LOG.debug(String.format(messages[9],
                    this));
        }
    }

    /**
     * One sampling tick. Once the gates pass, it captures a stack, optionally backs off the
     * period, and then either merges the new sample into pendingSnapshot or pushes the old pending
     * sample to the graph.
     */
    public void run()
    {

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[33],
                    toString()));
        }

        runStartTime = TimeUtil.now();

        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled())
        {
            return;
        }

        // A failed acquire returns before the try block, so releasePermit runs only for permits
        // actually held.
        if (!acquireSamplingPermit())
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace(String.format(messages[35],
                        toString()));
            }
            return;
        }

        try
        {

            if (isStopRequested() || suspended.get())
            {
                return;
            }

            // An open session is left alone while the transaction holds a snapshot reference;
            // otherwise the session is ended before the periodic sample is taken.
            if (isSessionActive())
            {
                if (transaction.getSnapshotRef() != null)
                {
                    if (LOG.isTraceEnabled())
                    {
                        LOG.trace(String.format(messages[34],
                                toString()));
                    }
                    return;
                }

                endSession();
            }

            // A full graph and an exhausted count tracker are recorded as separate drop reasons.
            // tryCount is reached only after isFull returns false, so a full graph does not use up
            // a count.
            if (sampler.isFull())
            {
                qualityTracker.recordDrop(
                        CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
                return;
            }

            if (!countTracker.tryCount())
            {
                qualityTracker.recordDrop(
                        CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
                return;
            }

            final CallStackSample snapshot = captureSnapshot();

            // Another thread can request a stop while the stack is being captured; the fresh
            // sample is then dropped rather than merged.
            if (isStopRequested())
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace(String.format(messages[5],
                            toString()));
                }
                qualityTracker.recordDrop(
                        CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                return;
            }

            // Only samples that got this far count toward the backoff.
            if (scalingEnabled)
            {
                backoffInterval();
            }

            // When a merge fails, the older pending sample goes to the graph and the new one
            // waits. For example, with samples A, B and C, where B merges into A but C does not, A
            // (holding B) is submitted and C becomes pending.
            if (pendingSnapshot == null || !pendingSnapshot.tryMerge(snapshot))
            {
                if (pendingSnapshot != null)
                {
                    sampler.submitSample(pendingSnapshot);
                }
                pendingSnapshot = snapshot;
            }
            qualityTracker.recordSuccess();
        }
        finally
        {
            releasePermit();
        }

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[35],
                    toString()));
        }
    }

    /**
     * Runs the same gates as run without capturing, but it is not a pure query: it may end the
     * session, and it calls countTracker.tryCount(), so a true result has already passed that
     * check. It takes no permit and does not read the suspended flag.
     */
    public boolean canCaptureSnapshot()
    {
        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled())
        {
            return false;
        }

        if (isStopRequested())
        {
            return false;
        }

        if (isSessionActive())
        {
            if (transaction.getSnapshotRef() != null)
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace(String.format(messages[34],
                            toString()));
                }
                return false;
            }

            endSession();
        }

        if (sampler.isFull())
        {
            qualityTracker.recordDrop(
                    CallStackSampler.QualityTracker.SnapshotDropReason.CALLGRAPH_GEN_LIMIT);
            return false;
        }

        if (!countTracker.tryCount())
        {
            qualityTracker.recordDrop(
                    CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_COUNT_TRACKER_LIMIT);
            return false;
        }

        return true;

    }

    /**
     * Accepts a sample captured elsewhere and applies the same hold-back rule as run, using
     * tryAbsorb instead of tryMerge; the only gate it checks is the stop flag.
     */
    public void addSample(CallStackSample snapshot)
    {

        if (!acquireSamplingPermit())
        {
            return;
        }

        try
        {
            if (isStopRequested())
            {
                if (LOG.isTraceEnabled())
                {
                    LOG.trace(String.format(messages[5],
                            toString()));
                }
                qualityTracker.recordDrop(
                        CallStackSampler.QualityTracker.SnapshotDropReason.SNAPSHOT_STOPPED);
                return;
            }

            if (pendingSnapshot == null || !pendingSnapshot.tryAbsorb(snapshot))
            {
                if (pendingSnapshot != null)
                {
                    callGraph.submitSample(pendingSnapshot);
                }
                pendingSnapshot = snapshot;
            }
            qualityTracker.recordSuccess();
        }
        finally
        {
            releasePermit();
        }

    }

    /**
     * Pushes any held sample to the graph and opens a fresh session, which resets sampleTimer to
     * now; sampleAfter relies on this so that its following capture finds an open session.
     */
    @Override
    public void flushSnapshot()
    {
        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled())
        {
            return;
        }

        if (!acquireSamplingPermit())
        {
            return;
        }

        try
        {
            if (pendingSnapshot != null)
            {
                sampler.submitSample(pendingSnapshot);
                pendingSnapshot = null;
            }

            startSession();
        }
        finally
        {
            releasePermit();
        }

    }

    @Override
    public boolean onExitCallWithContext(SnapshotExitCall existingExitCall, ExitCallContext context)
    {
        if (isDisabled())
        {
            return false;
        }

        // Tracked exit-call types qualify by duration, other types qualify when their context is
        // not abandoned, and error calls always qualify. For example, a tracked call of 40 ms
        // against an exit-call threshold of 50 ms qualifies only if it is an error call.
        boolean requestSample = (isExitCallTypeEligible(existingExitCall) ? exceedsMinDuration(existingExitCall) : isNotAbandoned(context))
                || SnapshotExitCallUtil.isErrorCall(existingExitCall);
        return sampleIfEnabled(requestSample,
                existingExitCall);
    }

    /**
     * With the threshold switch off, every exit call requests a sample; with it on and a minimum
     * of 100 ms, a 99 ms call does not. Even with no capture requested, sampleWithTimeout still
     * flushes the pending sample and ends the session.
     */
    @Override
    public boolean onExitCall(SnapshotExitCall existingExitCall)
    {
        if (isDisabled())
        {
            return false;
        }

        return sampleIfEnabled(isThresholdEnabled() ? exceedsThreshold(existingExitCall) : true,
                existingExitCall);
    }

    /**
     * Runs two separate permit cycles. flushSnapshot opens a session, then sampleWithTimeout
     * captures with shouldCapture true and delayMillis as the trigger offset, provided the session
     * is still open when the second permit is taken.
     */
    @Override
    public boolean sampleAfter(long delayMillis)
    {

        if (isDisabled())
        {
            return false;
        }

        flushSnapshot();

        return sampleWithTimeout(true,
                null,
                delayMillis);
    }

    /**
     * Always returns false and leaves all state untouched.
     */
    @Override
    public boolean onExitCallSnapshot(SnapshotExitCall existingExitCall, CallStackSample exitCallSnapshot)
    {
        return false;
    }

    /**
     * Captures and submits at once, bypassing the hold-back. Any pending sample is pushed first,
     * so the graph receives samples in capture order, and block-time data is recorded according to
     * cpuTimeCapture.
     */
    @Override
    public boolean captureExitCallSnapshot(SnapshotExitCall exitCallData)
    {
        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled() || !acquireSamplingPermit())
        {
            return false;
        }

        try
        {
            if (pendingSnapshot != null)
            {
                sampler.submitSample(pendingSnapshot);
                pendingSnapshot = null;
            }

            final long start = TimeUtil.now();

            StackTraceElement[] stackElements = StackTraceCapture.capture(transaction,
                    transaction.getCallerHint(),
                    transaction.getMaxFrames(),
                    transaction.getSkipFrames(),
                    transaction.getContextMask(),
                    transaction.getFlags());

            final CallStackSample snapshot = new CallStackSample(start,
                    stackElements,
                    exitCallData);

            recordBlockTime(snapshot);

            if (debugEnabled)
            {
                recordSampleDuration(start,
                        TimeUtil.now());
            }

            sampler.submitSample(snapshot);

            return true;
        }
        finally
        {
            releasePermit();
        }
    }

    /**
     * Empty, so elapsed-time callbacks have no effect on this task.
     */
    public void onTimeElapsed(long elapsed)
    {
    }

    /**
     * Uses the sample type's default trigger offset; sampleAfter is the variant that passes its
     * own delay.
     */
    private boolean sampleIfEnabled(boolean shouldCaptureEnabled, SnapshotExitCall existingExitCall)
    {

        return sampleWithTimeout(shouldCaptureEnabled,
                existingExitCall,
                CallStackSample.DEFAULT_TRIGGER_OFFSET);
    }

    /**
     * Always flushes the pending sample and always ends the session before releasing the permit,
     * whether or not it captured. A capture needs shouldCapture, an open session and a positive
     * sampleTimer.
     */
    private boolean sampleWithTimeout(boolean shouldCapture, SnapshotExitCall existingExitCall, long triggerOffsetMillis)
    {
        boolean result = false;

        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled())
        {
            return result;
        }

        if (!acquireSamplingPermit())
        {
            return false;
        }

        try
        {
            if (pendingSnapshot != null)
            {
                sampler.submitSample(pendingSnapshot);
                pendingSnapshot = null;
            }

            // Read before the capture, this is the time the session began rather than the capture
            // time, and 0 means endSession has already run.
            final long sampleEnd = sampleTimer.get();

            if (shouldCapture && isSessionActive() && sampleEnd > 0)
            {

                final long sampleStart = TimeUtil.now();

                StackTraceElement[] stackElements = StackTraceCapture.capture(transaction,
                        transaction.getCallerHint(),
                        transaction.getMaxFrames(),
                        transaction.getSkipFrames(),
                        transaction.getContextMask(),
                        transaction.getFlags());

                final CallStackSample sample = new CallStackSample(sampleEnd,
                        stackElements,
                        existingExitCall,
                        triggerOffsetMillis);

                // The lookup is retried on every capture until SnapshotService3 returns a metrics
                // object.
                if (metrics == null)
                {
                    metrics = SnapshotService3.getMetrics();
                }

                if (metrics != null)
                {
                    metrics.incrementCallstackSamplesTaken();
                }

                sampleCollector.add(sample);

                if (debugEnabled)
                {
                    recordSampleDuration(sampleStart,
                            TimeUtil.now());
                }

                sampler.submitSample(sample);
                result = true;
            }

            // Runs even when nothing was captured, so a second call without a new startSession in
            // between never captures, because sampleTimer is then 0.
            endSession();

        }
        finally
        {
            releasePermit();
        }

        return result;
    }

    /**
     * Chooses which rule onExitCallWithContext applies; it does not decide by itself whether to
     * sample.
     */
    private boolean isExitCallTypeEligible(SnapshotExitCall existingExitCall)
    {
        return ExitCallTypes.isTracked(existingExitCall.getType());
    }

    private boolean isNotAbandoned(ExitCallContext context)
    {
        return !context.isAbandoned();
    }

    /**
     * The threshold is read from the live monitor config on every call, and the comparison is
     * inclusive, so a call taking exactly the threshold qualifies.
     */
    private boolean exceedsMinDuration(SnapshotExitCall existingExitCall)
    {
        return existingExitCall.getTimeTakenInMillis() >= TransactionMonitorService.getTransactionMonitor()
                .getConfig()
                .getExitCallThreshold();
    }

    private boolean isThresholdEnabled()
    {
        return TransactionMonitorService.getTransactionMonitor()
                .getConfig()
                .isThresholdEnabled();
    }

    /**
     * Same live, inclusive comparison as exceedsMinDuration, but against the minimum-duration
     * setting.
     */
    private boolean exceedsThreshold(SnapshotExitCall existingExitCall)
    {
        return existingExitCall.getTimeTakenInMillis() >= TransactionMonitorService.getTransactionMonitor()
                .getConfig()
                .getMinDurationThreshold();
    }

    /**
     * Tags the held sample with the parameter and starts a new sample when hasParameter reports
     * that the held one lacks this describer and value. For example, recording (a,1) twice tags
     * one sample, while recording (a,1) and then (a,2) submits the first sample and tags a freshly
     * captured one.
     */
    @Override
    public void recordParameter(String describer, String associatedValue)
    {

        CallGraph sampler = callGraph;
        if (sampler == null || isDisabled())
        {
            return;
        }

        if (!acquireSamplingPermit())
        {
            return;
        }

        try
        {

            if (pendingSnapshot == null)
            {
                pendingSnapshot = captureSnapshot();
            }
            else if (!pendingSnapshot.hasParameter(describer,
                    associatedValue))
            {
                sampler.submitSample(pendingSnapshot);
                pendingSnapshot = captureSnapshot();
            }

            pendingSnapshot.addParameter(describer,
                    associatedValue,
                    1);
        }
        finally
        {
            releasePermit();
        }
    }

    /**
     * Routes the sample to the recorder by capture mode; in any other mode it does nothing.
     */
    public void recordBlockTime(final BlockTimeSample blockTimeSample)
    {
        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU)
        {
            blockTimeRecorder.recordBlockWaitCpu(transaction.getThreadId(),
                    blockTimeSample);
        }
        else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT)
        {
            blockTimeRecorder.recordBlockWait(transaction.getThreadId(),
                    blockTimeSample);
        }
    }

    /**
     * Captures the current stack with the transaction's capture settings and attaches block-wait
     * data according to cpuTimeCapture. In other modes the timings are set to zero explicitly.
     */
    private CallStackSample captureSnapshot()
    {

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[40],
                    toString()));
        }

        // The start is taken before the capture, so the debug timing covers the stack walk and the
        // sample is stamped with that start.
        final long start = TimeUtil.now();

        StackTraceElement[] stackElements = StackTraceCapture.capture(transaction,
                transaction.getCallerHint(),
                transaction.getMaxFrames(),
                transaction.getSkipFrames(),
                transaction.getContextMask(),
                transaction.getFlags());

        if (debugEnabled)
        {
            recordSampleDuration(start,
                    TimeUtil.now());
        }

        final CallStackSample sample = new CallStackSample(start,
                stackElements);

        if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU)
        {
            blockTimeRecorder.recordBlockWaitCpu(transaction.getThreadId(),
                    sample);
        }
        else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT)
        {
            blockTimeRecorder.recordBlockWait(transaction.getThreadId(),
                    sample);
        }
        else
        {
            sample.setTimings(0L,
                    0L,
                    0L);
        }

        return sample;
    }

    /**
     * Stores the difference cast to int, and resets waitTimer on every call.
     */
    public void recordSampleDuration(long start, long end)
    {
        sampleTimeStats.add((int) (end - start));
        waitTimer.reset();
    }

    /**
     * Counts a captured sample. Once reschedulingThreshold samples have built up on an own
     * schedule, it cancels that schedule and reschedules at twice the period; for example, with
     * threshold 3 and a period of 10 ms, the third sample moves the task to 20 ms and zeroes the
     * count. Fixed-interval tasks only count and never reschedule.
     */
    private void backoffInterval()
    {

        intervalCounter++;

        if (fixedInterval)
        {
            return;
        }

        if (intervalCounter < SnapshotService3.reschedulingThreshold || scheduledTask == null)
        {
            return;
        }

        scheduledTask.cancel(false);
        currentInterval = 2 * currentInterval;
        scheduledTask = scheduler.schedule(this,
                currentInterval,
                currentInterval,
                AgentTimeUnit.MILLISECONDS);

        // If rescheduling fails, scheduledTask stays null, so later backoffs stop and
        // cancelSampling finds nothing to cancel.
        if (scheduledTask == null && debugEnabled)
        {
            LOG.debug(String.format(messages[9],
                    this));
        }

        intervalCounter = 0;

        qualityTracker.recordInterval(currentInterval,
                isSessionActive());
    }

    /**
     * Only the first caller wins the compare-and-set and tears down the schedule. Later callers
     * get false, which flushAndRestart uses to skip its final capture.
     */
    private boolean cancelSampling()
    {
        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[1],
                    toString()));
        }

        if (!stopRequested.compareAndSet(false,
                true))
        {
            if (debugEnabled)
            {
                LOG.debug(String.format(messages[0],
                        this));
            }
            return false;
        }

        // An own schedule is cancelled both on the task and on the scheduler; a task driven by the
        // shared registry is unregistered from it instead.
        if (scheduledTask != null)
        {
            scheduledTask.cancel(false);
            scheduler.cancel(this);
            clearScheduledTask();
        }
        else if (fixedInterval)
        {
            globalRegistry.unregister(this,
                    scheduler);
        }

        qualityTracker.recordActivation();

        if (debugEnabled)
        {
            LOG.debug(String.format(messages[2],
                    this));
        }
        return true;
    }

    private void clearScheduledTask()
    {
        this.scheduledTask = null;
    }

    private boolean isDisabled()
    {
        return disabled.get();
    }

    /**
     * The disabled flag is set before cancelling, so a concurrent tick that checks isDisabled
     * afterwards returns early. The result of cancelSampling is ignored, so a stop that was
     * already requested causes no error here.
     */
    @Override
    public void disable()
    {

        if (debugEnabled)
        {
            LOG.debug(String.format(messages[37],
                    this));
        }

        this.disabled.set(true);
        cancelSampling();
    }

    private boolean isStopRequested()
    {
        return this.stopRequested.get();
    }

    public boolean isSessionActive()
    {
        return this.sessionActive.get();
    }

    /**
     * Unconditional, unlike endSession, so calling it while a session is open restarts sampleTimer
     * at the current time.
     */
    public void startSession()
    {

        if (debugEnabled)
        {
            LOG.debug(String.format(messages[39],
                    this));
        }
        this.sessionActive.set(true);
        sampleTimer.set(TimeUtil.now());

        recordBlockTime(sampleCollector);

        qualityTracker.recordActivation();
    }

    /**
     * The compare-and-set makes repeated calls harmless: only the call that closes an open session
     * clears the collector and zeroes sampleTimer.
     */
    @Override
    public void endSession()
    {
        if (debugEnabled)
        {
            LOG.debug(String.format(messages[38],
                    this));
        }
        if (!this.sessionActive.compareAndSet(true,
                false))
        {
            return;
        }

        sampleCollector.clear();
        sampleTimer.set(0L);
        qualityTracker.recordDeactivation();
    }

    /**
     * Opens a session while pausing ticks; resume closes the session first and only then clears
     * the flag.
     */
    public void suspend()
    {
        suspended.set(true);
        startSession();
    }

    public void resume()
    {
        endSession();
        suspended.set(false);
    }

    public boolean hasQualityIssues()
    {
        return qualityTracker.hasIssues();
    }

    /**
     * Opens a session first, even when the graph is gone or the task is disabled. Then, only for
     * the caller that wins cancelSampling, it submits the held sample and one freshly captured
     * sample, the latter through submitSampleBlocking.
     */
    public void flushAndRestart()
    {

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[43],
                    this));
        }

        CallGraph sampler = callGraph;
        startSession();
        if (sampler == null || isDisabled())
        {
            return;
        }

        if (!cancelSampling())
        {
            if (debugEnabled)
            {
                LOG.debug(String.format(messages[42],
                        this));
            }
            return;
        }

        if (debugEnabled)
        {
            LOG.debug(String.format(messages[45],
                    this));
        }

        // A stop is already requested at this point, and run and addSample check that flag after
        // taking a permit, so they add no samples once this final flush has run.
        if (!acquireSamplingPermit())
        {
            return;
        }

        try
        {
            if (pendingSnapshot != null)
            {
                sampler.submitSample(pendingSnapshot);
                pendingSnapshot = null;

                if (debugEnabled)
                {
                    LOG.debug(String.format(messages[41],
                            this));
                }
            }

            sampler.submitSampleBlocking(captureSnapshot());

            if (debugEnabled)
            {
                LOG.debug(String.format(messages[44],
                        this));
            }
        }
        finally
        {
            releasePermit();
        }

    }

    /**
     * Ends the task's work for a candidate. Unless a stop was already requested, flushAndRestart
     * takes a final sample; the candidate's recorded flag is then set, the graph is paused, and
     * callGraph is cleared even if evaluation throws. A disabled task only logs a warning and
     * keeps its graph reference.
     */
    public void finalizeSnapshot(Candidate candidateSnapshot)
    {

        if (debugEnabled)
        {
            this.LOG.debug(String.format(messages[20],
                    this));
        }

        // ============= now, check to see if collection was disabled =========
        if (isDisabled())
        {
            this.LOG.warn(messages[13]
                    + StringUtils.defaultIfEmpty(this.transaction.getTransactionName(),
                            "")
                    + messages[10]);

            return;
        }

        if (!isStopRequested())
        {

            if (debugEnabled)
            {
                this.LOG.debug(String.format(messages[19],
                        this));
            }
            flushAndRestart();
        }
        else
        {
            if (debugEnabled)
            {
                this.LOG.debug(String.format(messages[12],
                        this));
            }
        }

        // ======= determine if we should retain snapshot ======
        try
        {
            // The recorded flag is the negation of evaluate, so an evaluator returning false for
            // the sequence and flags sets recorded to true.
            candidateSnapshot.setRecorded(!candidateSnapshot.getEvaluator()
                    .evaluate(candidateSnapshot.getSequence(),
                            candidateSnapshot.getFlags()));

            callGraph.pause();
        }
        finally
        {

            if (debugEnabled)
            {
                this.LOG.debug(transaction.getDescription()
                        + messages[11]
                        + candidateSnapshot.getSequence()
                        + messages[15]
                        + waitTimer
                        + messages[22]
                        + messages[21]
                        + sampleTimeStats
                        + messages[24]
                        + baseInterval
                        + messages[25]
                        + currentInterval
                        + messages[22]
                        + (scalingEnabled ? messages[23] : messages[14])
                        + messages[17]

                        + (async ? messages[18] : messages[16]));
            }

            // After this, every method that checks callGraph for null returns early, and toString
            // shows the placeholder instead of a graph.
            callGraph = null;

        }

    }

    // doubles the interval until the accumulated sampling budget covers minTraversals
    private static int computeInterval(final int minTraversals, int traversalSampleFactor)
    {

        // Starts from the second argument and grows the budget by newInterval times
        // reschedulingThreshold for each doubling. For example, with arguments 100 and 10 and a
        // threshold of 3, the budget is 30; then 20 brings it to 90; then 40 brings it to 210,
        // which covers 100, so 40 is returned.
        int newInterval = traversalSampleFactor;
        // Once the parameter's value has been copied into newInterval, the parameter is reused to
        // hold reschedulingThreshold.
        traversalSampleFactor = SnapshotService3.reschedulingThreshold;

        int signalThreshold = traversalSampleFactor * newInterval;

        // A first argument at or below the starting budget returns the second argument unchanged.
        while (minTraversals > signalThreshold)
        {
            newInterval *= 2;
            signalThreshold += newInterval * traversalSampleFactor;
        }

        return newInterval;
    }

    /**
     * Always reports the task as available.
     */
    @Override
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Appends the time since the last run started, divided by 1000 with integer division (for
     * example, 2500 becomes 2), but only once run has been called. It also appends a marker when
     * the task has no schedule of its own.
     */
    public String describeState()
    {
        final StringBuilder bldr = new StringBuilder(toString());

        if (runStartTime > 0)
        {
            bldr.append(String.format(messages[27],
                    Long.valueOf((TimeUtil.now() - runStartTime) / 1000L)));
        }
        if (scheduledTask == null)
        {
            bldr.append(messages[28]);
        }
        return bldr.toString();
    }

    /**
     * Combines Object's identity string, the creation number and the graph, or a placeholder once
     * finalizeSnapshot has cleared the graph.
     */
    @Override
    public String toString()
    {
        return String.format(messages[3],
                super.toString(),
                Long.valueOf(creationTime),
                callGraph != null ? callGraph : messages[4]);
    }

    public SamplingQualityTracker getQualityTracker()
    {
        return qualityTracker;
    }

    public TransactionContext2 getTransaction()
    {
        return transaction;
    }

    public Snapshot.CpuTimeCapture getCpuTimeCapture()
    {
        return cpuTimeCapture;
    }

    /**
     * Uses the per-task timeout fixed in the constructor.
     */
    boolean acquireSamplingPermit()
    {
        return acquireWithTimeout(timeoutMicros);
    }

    /**
     * Returns true only when a permit is held; callers must call releasePermit exactly once after
     * a true result and never after false. An interrupt while waiting is logged and treated as a
     * refusal.
     */
    boolean acquireWithTimeout(long timeoutMicros)
    {
        boolean allowSampling = false;

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[30],
                    this));
        }

        try
        {
            // a positive timeout bounds the wait, otherwise block until a permit is free
            if (timeoutMicros > 0)
            {
                allowSampling = concurrencyLimiter.tryAcquire(timeoutMicros,
                        TimeUnit.MICROSECONDS);
            }
            else
            {
                concurrencyLimiter.acquire();
                allowSampling = true;
            }
        }
        catch (InterruptedException e)
        {
            LOG.error(String.format(messages[32],
                    e),
                    e);
        }

        if (!allowSampling)
        {
            LOG.warn(String.format(messages[31],
                    this));
        }
        else
        {
            if (LOG.isTraceEnabled())
            {
                LOG.trace(String.format(messages[29],
                        this));
            }
        }

        return allowSampling;
    }

    /**
     * Every caller reaches this only from a finally block that is entered after
     * acquireSamplingPermit returned true.
     */
    void releasePermit()
    {
        concurrencyLimiter.release();

        if (LOG.isTraceEnabled())
        {
            LOG.trace(String.format(messages[36],
                    this));
        }

    }

    static Logger getLogger()
    {
        return LOG;
    }

    /**
     * Returns the string's characters. Only a one-character string has its single character XORed
     * with a fixed value; other lengths pass through unchanged.
     */
    private static char[] toCharArrayMasked(String s)
    {
        char[] arr = s.toCharArray();
        if (arr.length == 1)
            arr[0] = (char) (arr[0] ^ 108);
        return arr;
    }

    /**
     * XORs each character in place with one of five fixed keys, chosen by the character's index
     * modulo 5, so the array passed in is modified. It then builds a string from the array and
     * interns it.
     */
    private static String decodeChars(char[] arr)
    {
        for (int i = 0, l = arr.length; i < l; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 108;
                    break;
            }
            arr[i] = (char) (arr[i] ^ key);
        }
        return new String(arr).intern();
    }
}
