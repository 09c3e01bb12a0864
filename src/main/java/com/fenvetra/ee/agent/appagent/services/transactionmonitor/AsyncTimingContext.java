package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The timing of a transaction's asynchronous work: when it started, when its latest part ended and
 * how many parts are still pending; once none is pending, its end-to-end time is reported once.
 */
public class AsyncTimingContext {
    private final long startTime = System.currentTimeMillis();
    private volatile long latestTime = startTime;
    private final AtomicInteger pending = new AtomicInteger();
    private final FlagHolder flagHolder = new FlagHolder();
    private volatile boolean sampled = true;
    private volatile boolean active;

    public long getStartTime() {
        return startTime;
    }

    public void updateLatestTime(long time) {
        if (time > latestTime) {
            latestTime = time;
        }
    }

    public long getDuration() {
        return latestTime - startTime;
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public int startSegment() {
        return pending.incrementAndGet();
    }

    public int findSlot() {
        while (true) {
            int current = pending.get();
            if (current <= 0) {
                return 0;
            }
            if (pending.compareAndSet(current, current - 1)) {
                return current - 1;
            }
        }
    }

    public int getCurrentValue() {
        return pending.get();
    }

    public int getCount() {
        return pending.get();
    }

    public boolean isSampled() {
        return sampled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public FlagHolder getFlagHolder() {
        return flagHolder;
    }

    @Override
    public String toString() {
        return "AsyncTimingContext[start=" + startTime + ", latest=" + latestTime + ", pending=" + pending.get() + "]";
    }

    /**
     * A flag that one thread at a time moves from one value to the other.
     */
    public static final class FlagHolder {
        private final AtomicBoolean flag = new AtomicBoolean();

        public boolean tryEnter(boolean expected, boolean update) {
            return flag.compareAndSet(expected, update);
        }

        public boolean get() {
            return flag.get();
        }
    }
}
