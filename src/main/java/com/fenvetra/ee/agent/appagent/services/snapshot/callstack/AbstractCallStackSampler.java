/*
 * Base class for call-stack samplers: it decides per transaction whether to sample, and it limits
 * exit-call collection with a shared depth budget. The transaction start and end hooks pass the
 * continuation and invocation flags to counters kept by subclasses. shouldSample combines a
 * suppression switch with the subclass policy and reports refusals to a CallStackTracker. Exit
 * calls raise and lower a depth counter, which canSample compares against the static
 * SnapshotService3.maxStackDepth. start schedules two periodic handlers through the Scheduler and
 * keeps their handles so stop can cancel them, and switchMode hands over to a sampler built by the
 * subclass.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.javaspecific.SuppressionState;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCallStackSampler implements CallStackSampler3
{
    private static Logger logger;

    /**
     * Period of the long handler in minutes; start converts it to seconds, so 15 gives 15 * 60 =
     * 900 seconds between runs.
     */
    private static int intervalMinutes = 15;
    /**
     * Public static flag read by stop, so setting it affects every sampler instance at once.
     */
    public static boolean shuttingDown;
    /**
     * Log message parts by position: 0 for stop, 1 for a suppressed sample check, 2 for a refused
     * transaction, 3 for a suppression change.
     */
    private static final String[] strings = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    protected final Scheduler scheduler;
    protected final AgentServices commonServices;
    private final CallStackTracker tracker;
    private final ShortTaskHandler shortTask;
    private final LongTaskHandler longTask;

    private final Counter stackDepth;
    private final List<ScheduledTask> scheduledTasks;
    private final SuppressionState suppression;
    /**
     * Volatile, so flags set by other threads are seen by canCollect without locking; both start
     * true.
     */
    private volatile boolean collecting = true;
    private volatile boolean active = true;

    static {
        logger = Logger.getLogger(decodeString(toXorChars("")));
    }

    public AbstractCallStackSampler(Scheduler scheduler, AgentServices commonServices)
    {
        this.stackDepth = new CounterState(0);
        this.scheduledTasks = new ArrayList();
        this.suppression = new SuppressionState();

        // The tracker and short handler receive this before scheduler and commonServices are
        // assigned below.
        this.tracker = new CallStackTracker(commonServices, this);
        this.shortTask = new ShortTaskHandler(this);
        this.longTask = new LongTaskHandler(tracker);
        this.scheduler = scheduler;
        this.commonServices = commonServices;
    }

    public synchronized void start()
    {
        // The short handler runs every 60 seconds and the long one every intervalMinutes * 60
        // seconds; nothing checks the list, so a second start adds a second pair of tasks.
        scheduleTask(this.shortTask, 60L, AgentTimeUnit.SECONDS);
        scheduleTask(this.longTask, intervalMinutes * 60, AgentTimeUnit.SECONDS);
    }

    public synchronized void stop()
    {
        // The flag is read once, so the whole loop sees a single value even if another thread
        // changes it.
        boolean shutdown = shuttingDown;
        for (ScheduledTask task : this.scheduledTasks)
        {
            task.cancel(true);
            if (shutdown)
            {
                break;
            }
        }
        this.scheduledTasks.clear();
        if (logger.isDebugEnabled())
            logger.debug(strings[0] + ClassInfoUtil.getShortName(getClass()));
    }

    public final void onTransactionStart(TransactionContext2 ctx)
    {
        // A transaction counts as initial when it is not a continuation; the subclass decides how
        // the two flags move its counters.
        applyState(!ctx.isContinuation(), ctx.isInvocation());
    }

    public final void onTransactionEnd(TransactionContext2 ctx)
    {
        // Only the initial flag is passed at end, so subclasses undo their start-time changes
        // without the invocation flag.
        applyStateSingle(!ctx.isContinuation());
    }

    public abstract void applyState(boolean initial, boolean invocation);

    public abstract void applyStateSingle(boolean initial);

    public boolean canSample()
    {
        // The limit is a static shared by all samplers; with a limit of 5, depths 0 through 4
        // allow sampling and 5 does not.
        return this.stackDepth.get() < SnapshotService3.maxStackDepth;
    }

    public void adjustDepth(int delta)
    {
        // Depth is clamped at zero: a release at depth 0 gives -1, which is reset to 0, so extra
        // releases cannot open room below the budget.
        if (this.stackDepth.addAndGet(delta) < 0)
        {
            this.stackDepth.set(0);
        }
    }

    public final boolean shouldSample(TransactionContext2 ctx)
    {
            // Suppression is checked first and returns without recording a refusal, so the tracker
            // counts only refusals from the subclass policy.
            if (this.suppression.isSuppressed())
            {
                logger.debug(strings[1]);
                return false;
            }
            boolean shouldSample = shouldSampleTransaction(!ctx.isContinuation(), ctx.isInvocation(), ctx);

            if (!shouldSample)
            {
                this.tracker.recordRejection();
                if (logger.isDebugEnabled()) {
                    logger.debug(strings[2] + this);
                }
            }
            return shouldSample;
    }

    public void setSuppressed(boolean suppressed)
    {
        this.suppression.setSuppressed(suppressed);
        logger.debug(strings[3]);
    }

    /**
     * Attaching is handled as a fresh transaction start, so the subclass counters rise as they do
     * in onTransactionStart.
     */
    public void attach(TransactionContext2 ctx)
    {
        onTransactionStart(ctx);
    }

    public boolean canCollect(ExitCallContext exitCallContext)
    {
        // All five conditions must hold; canSample is evaluated last, so the depth is not read
        // when an earlier flag already refuses.
        return this.active && this.collecting && isEnabled() && !this.suppression.isSuppressed() && canSample();
    }

    public void track(ExitCallContext exitCallContext)
    {
        // Each track must be matched by one release; otherwise depth stays raised until resetState
        // or reset sets it to zero.
        adjustDepth(1);
    }

    public void release(ExitCallContext exitCallContext)
    {
        adjustDepth(-1);
    }

    public boolean tryCount()
    {
        // The budget is checked before counting, so true means depth was below the limit at the
        // check and has now risen by one.
        if (!canSample())
        {
            return false;
        }
        adjustDepth(1);
        return true;
    }

    public boolean isCollecting()
    {
        return this.collecting;
    }

    public void setCollecting(boolean collecting)
    {
        this.collecting = collecting;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public void setMaxDepth(int maxDepth)
    {
        // Writes the shared static, so the new limit applies to every sampler, not just this one.
        SnapshotService3.maxStackDepth = maxDepth;
    }

    public CallStackSampler3 switchMode()
    {
        return createSampler();
    }

    public abstract boolean shouldSampleTransaction(boolean initial, boolean invocation, TransactionContext2 ctx);

    public abstract boolean isEnabled();

    public final void reset()
    {
        // Full reset of tracker totals, depth and all subclass counters; resetState below is the
        // narrower per-period form.
        this.tracker.resetAll();
        this.stackDepth.set(0);
        resetCounters();
    }

    public abstract CallStackSampler3 createSampler();

    abstract void resetCounters();

    /**
     * Per-period reset: sets depth to zero, clears the tracker period and clears only the subclass
     * pending counter, leaving the other counters as they are.
     */
    final void resetState()
    {
        this.stackDepth.set(0);
        this.tracker.resetPeriod();
        resetPendingCounter();
    }

    abstract void resetPendingCounter();

    public int getDepth()
    {
        return this.stackDepth.get();
    }

    public ScheduledTask scheduleTask(JavaSpecificHook task, long interval, AgentTimeUnit unit)
    {
        // The initial delay equals the period, so the first run comes one full period after
        // scheduling; the handle is kept for stop.
        ScheduledTask scheduled = this.scheduler.scheduleAtFixedRate(task, interval, interval, unit);
        this.scheduledTasks.add(scheduled);
        return scheduled;
    }

    @Override
    public abstract String toString();

    static int getInterval()
    {
        return intervalMinutes;
    }

    static Logger getLogger()
    {
        return logger;
    }

    /**
     * Only a one-character input is changed, by XOR with 0x63; empty or longer inputs are returned
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] encoded) {
        int length = encoded.length;
        for (int i = 0; (length = length) > i; i++) {
            char c = encoded[i];
            int key;
            // The key depends on the index modulo five, so positions 0 and 5 share the first key;
            // because XOR undoes itself, applying the same table again restores the input.
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 99;
                    break;
            }
            encoded[i] = (char) (c ^ key);
        }
        // The input array is modified in place, and the result is interned so equal decoded
        // strings share one instance.
        return new String(encoded).intern();
    }
}
