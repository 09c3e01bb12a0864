/*
 * Sampler that uses three counters of active transactions and admits a sample only while each
 * counter is within a limit from SnapshotService3 and the SnapshotLimiter has not reported its
 * limit. applyState raises the counters when a transaction starts, and applyStateSingle lowers two
 * of them when it ends. The third counter rises on each start and is cleared only by
 * resetPendingCounter or resetCounters, so it works as a per-period count. Forced sampling on the
 * TransactionMonitorService overrides all limits. createSampler stops this sampler's tasks and
 * returns a CallStackSampler4 that shares the same scheduler, limiter and services.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotLimiter;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotService3;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.util.org.apache.log4j.Logger;

public class StandardCallStackSampler extends AbstractCallStackSampler
{
    private static final Logger logger5;
    private final SnapshotLimiter state;
    /**
     * Primary counts every open transaction, secondary only the initial (non-continuation) ones,
     * and tertiary every start in the current period.
     */
    private final Counter primaryCounter;
    private final Counter secondaryCounter;
    private final Counter tertiaryCounter;
    /**
     * Message parts by position: 0 to 4 build toString, and 5 and 6 prefix the start and end debug
     * logs.
     */
    private static final String[] strings = {decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")),
            decodeString(toXorChars("")), decodeString(toXorChars("")),
            decodeString(toXorChars(""))};

    static {
        logger5 = Logger.getLogger(decodeString(toXorChars("")));
    }

    public StandardCallStackSampler(Scheduler scheduler, SnapshotLimiter state, AgentServices commonServices)
    {
        super(scheduler, commonServices);
        this.primaryCounter = new CounterState(0);
        this.secondaryCounter = new CounterState(0);
        this.tertiaryCounter = new CounterState(0);

        this.state = state;
    }

    @Override
    public void applyState(boolean initial, boolean invocation)
    {
        // The invocation flag is ignored here; only the initial flag decides whether secondary
        // rises.
        this.primaryCounter.increment();
        if (initial)
        {
            this.secondaryCounter.increment();
        }
        this.tertiaryCounter.increment();
        if (logger5.isDebugEnabled())
            logger5.debug(strings[5] + this);
    }

    @Override
    public void applyStateSingle(boolean transaction)
    {
        // Mirrors applyState for primary and secondary; tertiary stays raised, so it keeps
        // counting starts until the period reset.
        this.primaryCounter.decrement();
        if (transaction)
        {
            this.secondaryCounter.decrement();
        }
        if (logger5.isDebugEnabled())
            logger5.debug(strings[6] + this);
    }

    @Override
    public boolean isEnabled()
    {
        // Always true, so for this sampler canCollect depends only on the flags, suppression and
        // depth.
        return true;
    }

    @Override
    public boolean shouldSampleTransaction(boolean initialInvocation, boolean canIncrementPending, TransactionContext2 ctx)
    {
        // Forced sampling is checked before the counters and the limiter, and it bypasses all of
        // them.
        if (TransactionMonitorService.getInstance().isSamplingForced())
        {
            return true;
        }
        // Pending uses strict less-than while the other two use less-or-equal: with pendingLimit
        // 10 a count of 9 passes and 10 fails, whereas with primaryLimit 10 a count of 10 still
        // passes.
        return (this.tertiaryCounter.get() < SnapshotService3.pendingLimit) && (this.secondaryCounter.get() <= SnapshotService3.secondaryLimit) && (this.primaryCounter.get() <= SnapshotService3.primaryLimit) && (!this.state.isLimitReached());
    }

    @Override
    void resetCounters()
    {
        this.primaryCounter.set(0);
        this.secondaryCounter.set(0);
        this.tertiaryCounter.set(0);
    }

    @Override
    void resetPendingCounter()
    {
        this.tertiaryCounter.set(0);
    }

    @Override
    public CallStackSampler3 createSampler()
    {
        // stop runs before the replacement is built, so this sampler's scheduled handlers are
        // cancelled before the new sampler exists.
        stop();
        return new CallStackSampler4(this.scheduler, this.state, this.commonServices);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(ClassInfoUtil.getShortName(getClass()));
        // Each segment pairs a current counter with its limit, in the order pending, primary,
        // secondary, followed by the limiter flag.
        sb.append(strings[1]).append(this.tertiaryCounter.get()).append("").append(SnapshotService3.pendingLimit);
        sb.append(strings[2]).append(this.primaryCounter.get()).append(strings[4]).append(SnapshotService3.primaryLimit);
        sb.append(strings[3]).append(this.secondaryCounter.get()).append(strings[4]).append(SnapshotService3.secondaryLimit);
        sb.append(strings[0]).append(this.state.isLimitReached());
        return sb.toString();
    }

    /**
     * Only a one-character input is changed, by XOR with 0x31; other inputs go to decodeString
     * unchanged.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x31;
        }
        return chars;
    }

    // Reverses the XOR encoding of the string constants.
    private static String decodeString(char[] encoded) {
        int length = encoded.length;
        for (int i = 0; (length = length) > i; i++) {
            char c = encoded[i];
            int key;
            // Same rotating scheme as the base class but with its own five keys, so these strings
            // must be decoded with this class's table.
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 49;
                    break;
            }
            encoded[i] = (char) (c ^ key);
        }
        return new String(encoded).intern();
    }
}
