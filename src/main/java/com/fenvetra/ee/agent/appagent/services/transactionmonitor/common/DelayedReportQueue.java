/*
 * Holds pending delayed reports in a sorted set capped at 500 entries and sends each one once it
 * is due, using the agent's scheduler. enqueue adds a report and calls scheduleNext to arm the
 * scheduler for the earliest due time. run drains due reports from the front under the lock,
 * clears the scheduled flag and re-arms for what remains, then sends the drained reports outside
 * the lock. Because scheduleNext checks and sets the flag under the lock, at most one run from
 * this queue is armed at a time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.InterceptionContext;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.BoundedSortedSet;
import com.fenvetra.ee.util.TimeUtil;
import com.fenvetra.ee.util.collections.bounded.OverflowPolicy;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

/**
 * Maintains a limited-size set of delayed reports and sends each one once
 * it is due.
 *
 */
class DelayedReportQueue
        implements JavaSpecificHook {
    /**
     * scheduleNext treats first() as the earliest due report, and run stops at the first report
     * that is not yet due; overflow past 500 follows OverflowPolicy.DEFAULT.
     */
    private final SortedSet<DelayedReport> pending = new BoundedSortedSet<>(500,
            OverflowPolicy.DEFAULT, DelayedReportQueue.strings[0], DelayedReportQueue.strings[1]);
    /**
     * True from arming a run until that run starts; read and written only under this queue's lock.
     */
    private boolean scheduled;
    /**
     * Filled lazily by getTimer.
     */
    static Scheduler timer;
    private static final String[] strings = new String[]{
            DelayedReportQueue.decodeChars("".toCharArray()),
            DelayedReportQueue.decodeChars("".toCharArray())
    };

    /**
     * Enqueue a report for processing. Always defer.
     */
    synchronized void enqueue(ReportTarget txn, InterceptionContext interceptionContext, long delayUntil) {
        this.pending.add(new DelayedReport(txn, interceptionContext, delayUntil));
        // This only arms the scheduler if no run is already armed; a report added while a run is
        // pending waits for that run.
        this.scheduleNext();
    }

    public void run() {
        boolean bl = TransactionMonitor.pc;
        ArrayList<DelayedReport> ready = new ArrayList<DelayedReport>();
        synchronized (this) {
            Iterator<DelayedReport> it = this.pending.iterator();
            while (it.hasNext()) {
                DelayedReport report = it.next();
                if (report.isDue()) {
                    it.remove();
                    ready.add(report);
                    if (!bl) continue;
                }
                break;
            }
            // Clearing the flag first lets scheduleNext arm a new run for the reports still
            // pending.
            this.scheduled = false;
            this.scheduleNext();
        }
        // Reports are sent after the lock is released, so enqueue is not blocked while they go
        // out.
        for (DelayedReport report : ready) {
            report.send();
            if (!bl) continue;
            break;
        }
    }

    private synchronized void scheduleNext() {
        if (!this.scheduled && this.pending.size() > 0) {
            Scheduler scheduler = DelayedReportQueue.getTimer();
            // With no scheduler nothing is armed and scheduled stays false, so a later enqueue
            // tries again.
            if (scheduler != null) {
                long now = TimeUtil.currentTimeMillis();
                // The delay is the earliest due time minus now, clamped at zero: a report due 200
                // ms ago gets 0, one due in 1500 ms gets 1500.
                long until = this.pending.first().getDueTime() - now;
                if (until < 0) {
                    until = 0;
                }
                scheduler.schedule(this, until, AgentTimeUnit.MILLISECONDS);
                this.scheduled = true;
            }
        }
    }

    private static Scheduler getTimer() {
        // Unsynchronized lazy fetch; it asks the configuration again on every call while the
        // result is null.
        if (timer == null) {
            timer = AgentConfiguration.getScheduler();
        }
        return timer;
    }

    /**
     * XORs each char in place with a key picked by its index mod 5, then returns the interned
     * string.
     */
    private static String decodeChars(char[] cArray) {
        int n = cArray.length;
        char[] cArray2 = cArray;
        int n2 = 0;
        while ((n = n) > n2) {
            char[] ca = cArray2;
            int n3 = n2;
            int key;
            switch (n2 % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 83;
                    break;
            }
            ca[n3] = (char) (ca[n3] ^ key);
            ++n2;
        }
        return new String(cArray2).intern();
    }
}
