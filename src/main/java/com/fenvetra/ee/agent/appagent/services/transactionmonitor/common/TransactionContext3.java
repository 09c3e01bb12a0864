/*
 * Holds the state of one transaction: a fixed start time and correlation id, a latest time that
 * stays -1 until completion, a main counter starting at 1, an optional secondary counter, a
 * tail-created flag, and volatile active, sampled and level fields. Duration and completion both
 * derive from the latest time. Age treats the parsed correlation id as a timestamp and subtracts
 * it from the skew-adjusted current time. Label strings and the logger name are decoded once at
 * class load.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.FlagState;
import com.fenvetra.ee.util.javaspecific.LongState;
import com.fenvetra.util.org.apache.log4j.Logger;

public class TransactionContext3 {
    public static final Logger LOG;
    private final long startTime;
    private final String correlationId;
    private final LongState latestTime;
    private final CounterState counter;
    private final FlagState flagHolder;
    /**
     * Null until initSecondary runs, and every reader checks for null before using it.
     */
    private volatile CounterState secondaryCounter;
    private volatile boolean active;
    private volatile boolean sampled;
    private volatile int level;
    private static final String[] strings;

    static {
        String[] values = new String[10];
        values[0] = decodeString(xorChars(""));
        values[1] = decodeString(xorChars(""));
        values[2] = decodeString(xorChars(""));
        values[3] = decodeString(xorChars(""));
        values[4] = decodeString(xorChars(""));
        values[5] = decodeString(xorChars(""));
        values[6] = decodeString(xorChars(""));
        values[7] = decodeString(xorChars(""));
        values[8] = decodeString(xorChars(""));
        values[9] = decodeString(xorChars(""));
        strings = values;
        LOG = Logger.getLogger(decodeString(xorChars("")));
    }

    public TransactionContext3(long startTime, String correlationId) {
        this.startTime = startTime;
        this.correlationId = correlationId;
        // -1 is the "not completed" sentinel that getDuration and isComplete test.
        this.latestTime = new LongState(-1L);
        this.counter = new CounterState(1);
        this.flagHolder = new FlagState(false);
    }

    /**
     * Replaces any existing secondary counter, and its count is lost.
     */
    public void initSecondary(int value) {
        this.secondaryCounter = new CounterState(value);
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getDuration() {
        // With start 1000 and latest 1250 this returns 250; while the latest time is still unset
        // it returns -1.
        return this.latestTime.get() == -1L ? -1L : this.latestTime.get() - this.startTime;
    }

    public void updateLatestTime(long time) {
        // Keeps the maximum: with latest 500, updating with 400 leaves 500, and any time of -1 or
        // less is ignored.
        if (time > this.latestTime.get()) {
            this.latestTime.set(time);
        }
    }

    public void recordValue(int value) {
        // The value goes into both counters whenever a secondary counter exists.
        this.counter.add(value);
        if (this.secondaryCounter != null) {
            this.secondaryCounter.add(value);
        }
    }

    public int getCount() {
        return this.counter.intValue();
    }

    public int getCurrentValue() {
        return this.secondaryCounter != null ? this.secondaryCounter.intValue() : -1;
    }

    // Atomically clears the secondary counter; returns 0 if it was cleared, -1 otherwise.
    public int findSlot() {
        // With the flag false the loop retries until it sees 0, which gives -1, or its
        // compareAndSet from a non-zero value succeeds, which gives 0. For example, secondary 5
        // becomes 0 and the call returns 0. With the flag true there is one attempt, even from 0,
        // and the result is 0 only if that compareAndSet succeeds.
        boolean once = AgentFlags.toggleState;
        int slot = -1;
        if (this.secondaryCounter != null) {
            do {
                int value = this.secondaryCounter.get();
                if (value == 0 && !once) {
                    break;
                }

                if (this.secondaryCounter.compareAndSet(value, 0)) {
                    slot = 0;
                    if (!once) {
                        break;
                    }
                }
            } while (!once);
        }

        return slot;
    }

    public int getTotal() {
        return this.counter.get();
    }

    public boolean hasSecondary() {
        return this.secondaryCounter != null;
    }

    public FlagState getFlagHolder() {
        return this.flagHolder;
    }

    public String getCorrelationId() {
        return this.correlationId;
    }

    public long parseCorrelationId() {
        long id = -1L;
        // A null id returns -1 without logging, and text that does not parse logs an error and
        // also returns -1.
        if (this.correlationId != null) {
            try {
                id = Long.parseLong(this.correlationId);
            } catch (NumberFormatException ex) {
                // The format arguments are the exception first, then the id.
                LOG.error(String.format(strings[0], ex, this.correlationId), ex);
            }
        }

        return id;
    }

    public long getAgeMillis() {
        long id = this.parseCorrelationId();
        // A failed parse or a negative id gives -1. Otherwise, with an adjusted time of 10000 and
        // id 9400, the age is 600.
        return id >= 0L
                ? TransactionMonitorService.getTransactionMonitor().getServiceContext().getSkewHandler().adjust(TimeUtil.currentTimeMillis()) - id
                : -1L;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isTailCreated() {
        // Reads the same flag that getFlagHolder hands out, so a change made by a caller through
        // that holder shows up here.
        return this.flagHolder.get();
    }

    public boolean isComplete() {
        return this.latestTime.get() != -1L;
    }

    public boolean isSampled() {
        return this.sampled;
    }

    public void setSampled(boolean sampled) {
        this.sampled = sampled;
    }

    @Override
    public String toString() {
        // Labels strings[7], [9], [3], [5], [4], [2], [6] and [8] come before the fields in that
        // order. strings[1] replaces a null secondary counter, and level is not printed.
        return strings[7]
                + this.startTime
                + strings[9]
                + this.latestTime
                + strings[3]
                + this.counter
                + strings[5]
                + this.flagHolder
                + strings[4]
                + this.correlationId
                + strings[2]
                + Boolean.toString(this.active)
                + strings[6]
                + Boolean.toString(this.sampled)
                + strings[8]
                + (this.secondaryCounter != null ? this.secondaryCounter.toString() : strings[1])
                + '}';
    }

    // Single-character strings get an extra mask before the positional XOR decode.
    private static char[] xorChars(String s) {
        char[] cs = s.toCharArray();
        // Combined with decodeString's position-0 key of 46, a single char ends up XORed with 0x55
        // ^ 46 = 85 ^ 46 = 123.
        if (cs.length == 1) {
            cs[0] ^= 0x55;
        }

        return cs;
    }

    // Reverses the positional XOR masking applied to stored strings.
    private static String decodeString(char[] cs) {
        int length = cs.length;
        char[] cs1 = cs;

        // Keys cycle every five positions (46, 78, 50, 94, 85), and each char is overwritten in
        // place.
        for (int i = 0; (length = length) > i; i++) {
            char[] cs2 = cs1;
            int i1 = i;
            char c = cs2[i1];
            int i2;
            switch (i % 5) {
                case 0:
                    i2 = 46;
                    break;
                case 1:
                    i2 = 78;
                    break;
                case 2:
                    i2 = 50;
                    break;
                case 3:
                    i2 = 94;
                    break;
                default:
                    i2 = 85;
            }

            cs2[i1] = (char) (c ^ i2);
        }

        return new String(cs1).intern();
    }
}
