package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.util.org.apache.log4j.Logger;

public class SnapshotTrigger
    implements TriggerState
{
    private static final Logger logger;
    private SnapshotPolicy policy;
    private BusinessTransaction2 transaction;
    private long baseline;
    private long windowStart;
    private String label;
    private int maxConcurrency;
    private int windowMillis;
    private int maxCalls;
    private int maxSamples;
    private boolean sampled;
    private Counter callCounter;
    private Counter concurrentCounter;
    private Counter sampleCounter;
    private String description;
    private static final String[] strings = { decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")) };

    static {
        logger = Logger.getLogger(decode(prepare("")));
    }

    public SnapshotTrigger(final SnapshotPolicy policy, final BusinessTransaction2 transaction, final boolean sampled, final String description) {
        this.callCounter = new CounterState();
        this.concurrentCounter = new CounterState();
        this.sampleCounter = new CounterState();
        this.policy = policy;
        this.transaction = transaction;
        this.baseline = transaction.getId();
        this.sampled = sampled;
        this.description = description;
        this.windowStart = TimeUtil.now();
    }
    
    public SnapshotPolicy getPolicy() {
        return this.policy;
    }
    
    public void setPolicy(final SnapshotPolicy policy) {
        this.policy = policy;
    }
    
    public long getBaseline() {
        return this.baseline;
    }
    
	public void setBaseline(final long baseline) {
        this.baseline = baseline;
    }
    
    public int getMaxCalls() {
        return this.maxCalls;
    }
    
    public void setMaxCalls(final int maxCalls) {
        this.maxCalls = maxCalls;
    }
    
    public int getWindowMillis() {
        return this.windowMillis;
    }
    
    public void setWindowMillis(final int windowMillis) {
        this.windowMillis = windowMillis;
    }
    
    public int getCallCount() {
        return this.callCounter.get();
    }
    
    public int getConcurrentCount() {
        return this.concurrentCounter.get();
    }
    
    public int getMaxConcurrency() {
        return this.maxConcurrency;
    }
    
    public void setMaxConcurrency(final int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }
    
    public void endCall() {
        this.concurrentCounter.increment();
        this.callCounter.increment();
    }
    
    public void cancelCall() {
        this.concurrentCounter.decrement();
        this.callCounter.decrement();
    }
    
    public boolean getSampled() {
        return this.sampled;
    }
    
    public void setSampled(final boolean sampled) {
        this.sampled = sampled;
    }
    
    public long getWindowStart() {
        return this.windowStart;
    }
    
    public void setWindowStart(final long windowStart) {
        this.windowStart = windowStart;
    }
    
    public void resetCounters() {
        this.callCounter.set(0);
        this.sampleCounter.set(0);
    }
    
    public int getMaxSamples() {
        return this.maxSamples;
    }
    
    public void setMaxSamples(final int maxSamples) {
        this.maxSamples = maxSamples;
    }
    
    public int getSampleCount() {
        return this.sampleCounter.get();
    }
    
	public boolean shouldSnapshot() {
        if (this.callCounter.get() >= this.maxCalls) {
            if (SnapshotTrigger.logger.isDebugEnabled()) {
                SnapshotTrigger.logger.debug(SnapshotTrigger.strings[2] + this.callCounter + "" + this.maxCalls);
            }
            return false;
        }
        if (this.concurrentCounter.get() >= this.maxConcurrency) {
            if (SnapshotTrigger.logger.isDebugEnabled()) {
                SnapshotTrigger.logger.debug(SnapshotTrigger.strings[3] + this.concurrentCounter.get() + "" + this.maxConcurrency);
            }
            return false;
        }
        if (this.sampled && this.maxSamples != 0 && this.sampleCounter.get() >= this.maxSamples) {
            if (SnapshotTrigger.logger.isDebugEnabled()) {
                SnapshotTrigger.logger.debug(SnapshotTrigger.strings[7] + this.sampleCounter.get() + "" + this.maxSamples);
            }
            return false;
        }
        if (TimeUtil.now() - this.windowStart >= this.windowMillis) {
            if (SnapshotTrigger.logger.isDebugEnabled()) {
                SnapshotTrigger.logger.debug(SnapshotTrigger.strings[4] + TimeFormatter.format(this.windowStart) + SnapshotTrigger.strings[5] + this.windowMillis + SnapshotTrigger.strings[1] + TimeFormatter.format(TimeUtil.now()));
            }
            return false;
        }
        if (SnapshotTrigger.logger.isDebugEnabled()) {
            SnapshotTrigger.logger.debug(SnapshotTrigger.strings[6] + this.callCounter + SnapshotTrigger.strings[0] + this.concurrentCounter + "" + this.maxSamples);
        }
        return true;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public void setLabel(final String label) {
        this.label = label;
    }
    
	public boolean acquire(final int value, final boolean force) {
        boolean result = false;
        if (this.sampled) {
            if (SnapshotTrigger.logger.isDebugEnabled()) {
                SnapshotTrigger.logger.debug(SnapshotTrigger.strings[11] + this.baseline + SnapshotTrigger.strings[12] + this.sampleCounter);
            }
            this.sampleCounter.increment();
            if (this.passesThreshold(value, force)) {
                if (SnapshotTrigger.logger.isDebugEnabled()) {
                    SnapshotTrigger.logger.debug(SnapshotTrigger.strings[10]);
                }
                result = true;
            }
            else {
                if (SnapshotTrigger.logger.isDebugEnabled()) {
                    SnapshotTrigger.logger.debug(SnapshotTrigger.strings[13]);
                }
                this.cancelCall();
            }
        }
        else {
            result = true;
        }
        return result;
    }
    
    private boolean passesThreshold(final int value, final boolean force) {
        if (force) {
            return true;
        }
        return TransactionMonitorService.getTransactionMonitor().getThresholdEvaluator().compare(this.transaction, value).getResult() != ThresholdCompareResult.Result.BELOW_THRESHOLD;
    }
    
    @Override
	public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && this.getClass() == o.getClass()) {
            final SnapshotTrigger snapshotTrigger = (SnapshotTrigger)o;
            if (this.baseline != snapshotTrigger.baseline) {
                return false;
            }
            if (this.policy != snapshotTrigger.policy) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public BusinessTransaction2 getTransaction() {
        return this.transaction;
    }
    
    @Override
	public int hashCode() {
        final int guard = SnapshotSessionStore.guard;
        int hash = 0;
        if (this.policy != null) {
            hash = this.policy.hashCode();
        }
        int result = hash;
        final int combined = 31 * result + (int)(this.baseline ^ this.baseline >>> 32);
        if (guard != 0) {
            AFastMethodInterceptor.toggle = !AFastMethodInterceptor.toggle;
        }
        return combined;
    }
    
    @Override
    public String toString() {
        return SnapshotTrigger.strings[9] + this.policy + SnapshotTrigger.strings[8] + this.baseline + "";
    }
    
    private static char[] prepare(String s) {
        final char[] charArray = s.toCharArray();
        if (charArray.length == 1) {
            charArray[0] ^= 'v';
        }
        return charArray;
    }
    
    private static String decode(final char[] array) {
        for (int length = array.length, i = 0; i < length; ++i) {
            array[i] ^= ((i % 5 == 0) ? 'x' : ((i % 5 == 1) ? '~' : ((i % 5 == 2) ? 'H' : ((i % 5 == 3) ? '\u0001' : 'v'))));
        }
        return new String(array).intern();
    }
}
