/*
 * Tracks how long a thread spends executing for the transaction monitor. The thread, its context
 * and its start time are fixed when the object is built. A separate timer collects measured
 * intervals into a running total. startTimer opens an interval only when none is open and returns
 * the start value as a token. stopTimer closes the interval only when handed that same token, then
 * adds it to the total. getElapsedTime adds any open interval to that total. The suspended and
 * snapshot flags are plain state that callers set and read.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.util.TimeUtil;

/**
 * A class used to keep track of how long each thread has been executing.
 *
 */
public class ThreadExecutionTimer {
    private final Thread thread;
    private final ThreadContext context;
    private long startTime;
    /**
     * Null means no interval is open. Otherwise it holds the interval's start value, which also
     * serves as the token stopTimer must match.
     */
    private Long timerStart;
    public static int totalCount = 0;
    private boolean suspended = false;
    private long accumulatedTime;
    /**
     * Volatile, so a flag written by one thread is seen by another thread that reads it.
     */
    private volatile boolean snapshotTaken;

    //---------------------- Constructors -----------------------------------

    public ThreadExecutionTimer(Thread thread, long startTime, ThreadContext context) {
        this.thread = thread;
        this.startTime = startTime;
        this.context = context;
    }
    
    //---------------------- Getters ----------------------------------------


    public Thread getThread() {
        return thread;
    }

    public long getStartTime() {
        return startTime;
    }

    public ThreadContext getContext() {
        return context;
    }

    public ThreadContext getThreadContext() {
        return context;
    }

    public Thread getTransactionData() {
        return thread;
    }

    public boolean isSnapshotTaken() {
        return snapshotTaken;
    }

    public void setSnapshotTaken(boolean snapshotTaken) {
        this.snapshotTaken = snapshotTaken;
    }

    //---------------------- Public interface -------------------------------

    public Long startTimer() {
        // A second start while an interval is open returns null and leaves that interval as it is.
        // Nested starts therefore never reset the clock, and only the first caller gets a token
        // that can stop it.
        if (timerStart == null) {
            this.timerStart = TimeUtil.currentTime();
            return timerStart;
        }
        return null;
    }

    public long getElapsedTime() {
    	// A start value of 0 counts as no open interval. Example: accumulatedTime 30, timerStart
    	// 100, current time 150 gives 30 + 50 = 80.
    	final long running = timerStart!= null && timerStart != 0 ? ((long) TimeUtil.currentTime()) - ((long) timerStart) : 0;
        return accumulatedTime + running;
    }

    public long getExcludedTime() {
        return getElapsedTime();
    }

    public void stopTimer(Long timerId) {
        // A null, stale or mismatched token is ignored. Example: a start at 100 returns 100, and
        // stopTimer(100) at 140 adds 40 and clears timerStart.
        if (timerStart != null && timerStart.equals(timerId)) {
            this.accumulatedTime += (TimeUtil.currentTime() - timerStart);
            timerStart = null;
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public boolean isSuspended() {
        return suspended;
    }

    //---------------------- Utilities --------------------------------------


    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // A label produced by decryptString comes before each field value: startTime, thread, then
        // suspended.
        sb.append(decryptString(toXorChars(""))).append(startTime);
        sb.append(decryptString(toXorChars("")));
        sb.append(thread);
        sb.append(decryptString(toXorChars("")));
        sb.append(suspended);
        sb.append('}');
        return sb.toString();
    }
    
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        return chars;
    }

    /**
     * Each char in place is transformed against a repeating five-value key. The result is
     * interned, so equal results share one instance.
     */
    private static String decryptString(char[] data) {
        for (int i = 0, l = data.length; i < l; ++i) {
            data[i] = (char) (data[i] ^ (
                    switch (i % 5) {
                        case 0 -> 73;
                        case 1 -> 94;
                        case 2 -> 65;
                        case 3 -> 89;
                        default -> 99;
                    }));
        }
        return new String(data).intern();
    }
}
