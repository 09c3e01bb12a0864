/*
 * Tracks in-flight transactions for stall detection and periodic reporting. A bounded cache maps
 * each TransactionContext2 to its ThreadExecutionTimer. That cache is shared by a StallDetector,
 * scheduled once in the constructor, and a TransactionReporter, whose schedule
 * setReportingInterval starts, replaces or stops. putEntry and removeEntry touch the cache only
 * when the transaction's config enables stall tracking. flush hands the remaining entries to the
 * transaction monitor and empties the cache and buffer, and stopTasks cancels the scheduled tasks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.TransactionBuffer;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.commonservices.AgentServices;
import com.fenvetra.ee.agent.util.ConcurrentStringMap;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.util.TimeFormatter;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.ee.util.javaspecific.CounterState;
import com.fenvetra.ee.util.javaspecific.EntryIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Counter;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TransactionMonitorService7
        implements ErrorProcessor {


    /**
     * A positive seconds value gives at least 1000 ms, so this floor is reached only when
     * periodSecs * 1000 wraps past int range: for example, 2,200,000 s wraps to -2,094,967,296 and
     * is raised to 100 ms.
     */
    private static final int MIN_PERIOD_MS = 100;


    private static final Logger logger = Logger.getLogger(decodeString(toXorChars("")));


    public static final int DEFAULT_PERIOD_SECONDS = 60;
    public static final int DEFAULT_LIMIT = 10;
    public static final int DEFAULT_INITIAL_DELAY_SECONDS = 5;


    private final CacheMap<TransactionContext2, ThreadExecutionTimer> transactionCache;
    private final Scheduler scheduler;

    private final ScheduledTask collectorHandle;
    private final StallDetector collector;
    private final TransactionReporter reporter;
    private ScheduledTask reportHandle;

    /**
     * Holds the reporting period currently in force, in seconds, starting at 0 before any reporter
     * has been scheduled.
     */
    private final Counter intervalHolder;

    private final TransactionBuffer transactionBuffer;


    public TransactionMonitorService7(Scheduler scheduler, int thresholdSecs,
                                      ThresholdProvider stallThresholdProvider,
                                      IConfigManager configMgr,
                                      SnapshotContext snapshotContext,
                                      AgentServices agentServices) {


        this.intervalHolder = new CounterState(0);

        TransactionMonitor transactionMonitor = TransactionMonitorService.getTransactionMonitor();

        transactionBuffer = new TransactionBuffer(transactionMonitor, scheduler, agentServices, configMgr);

        // Capped at 2000 entries under the CALL_ACTION_IF_BOUND_EXCEEDED policy, with the
        // transaction buffer passed in as the object that policy works with.
        transactionCache =
                new ConcurrentStringMap<>(2000, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED, this.transactionBuffer, messages[6], messages[5]);

        this.scheduler = scheduler;


        IConfigurationChannel cfgChann = configMgr.getIConfigChannel();

        // The detector and reporter receive the same cache instance, so entries added through
        // putEntry are visible to both tasks.
        collector = new StallDetector(transactionCache,
                cfgChann, stallThresholdProvider, snapshotContext);
        reporter = new TransactionReporter(transactionCache,
                cfgChann, snapshotContext);

        collectorHandle = this.scheduler.schedule(collector, DEFAULT_PERIOD_SECONDS, DEFAULT_INITIAL_DELAY_SECONDS,
                AgentTimeUnit.SECONDS);

        logger.info(messages[4]);
        // The reporter is set up last, once the cache and both tasks exist; a thresholdSecs of 0
        // or less leaves reporting off, so isReportingEnabled returns false.
        setReportingInterval(thresholdSecs);
    }

    public StallDetector getCollector() {
        return collector;
    }

    public void onStartup() {
    }

    /**
     * Entries go to processEntry only while the agent kernel is started, but the cache and buffer
     * are cleared either way, so on a stopped kernel pending entries are dropped unprocessed.
     */
    public void flush() {
        if (AgentKernel.getInstance().isStarted()) {

            EntryIterator entryIter = transactionCache.entryIterator();
            while (entryIter.hasNext()) {
                TransactionContext2 txnContext = (TransactionContext2) entryIter.next();
                ThreadExecutionTimer entryValue = transactionCache.get(txnContext);
                TransactionMonitorService.getTransactionMonitor().processEntry(txnContext, entryValue);
            }
        }
        transactionCache.clear();
        transactionBuffer.flush();
    }

    /**
     * reportHandle is not reset to null here, so isReportingEnabled still returns true after the
     * tasks are cancelled.
     */
    public void stopTasks() {
        if (reportHandle != null) {
            reportHandle.cancel(true);
        }
        collectorHandle.cancel(true);
    }

    /**
     * True exactly while a reporter handle is held; setReportingInterval keeps the handle in step
     * with the requested period.
     */
    public boolean isReportingEnabled() {
        return reportHandle != null;
    }

    /**
     * @param periodSecs - 0 or negative periods will disable the transaction
     *                   reporter.  Any other value will start the transaction reporter
     *                   using the specified period, or modify a live one.
     */
    public void setReportingInterval(int periodSecs) {
        // Example: with a live reporter at 60 s, a call with 30 stores 30, computes 30000 ms,
        // cancels the old task and schedules a new one with 30000 ms for both timing arguments.
        // Calling again with 30 returns early at the check below. Calling with 0 logs, cancels the
        // task and clears the handle.
        if (periodSecs > 0) {
            if (null != reportHandle &&
                    periodSecs == intervalHolder.get()) {
                return;
            }


            intervalHolder.set(periodSecs);
            int delayMs = intervalHolder.get() * 1000;

            if (delayMs < MIN_PERIOD_MS) {
                delayMs = MIN_PERIOD_MS;
            }

            // The old task is cancelled before the new one is scheduled, so at most one reporter
            // task is held at a time.
            if (null != reportHandle) {
                reportHandle.cancel(false);
            }

            reportHandle =
                    scheduler.schedule(reporter, delayMs, delayMs,
                            AgentTimeUnit.MILLISECONDS);

            logger.info(messages[0] +
                    intervalHolder.get() +
                    messages[2] + delayMs +
                    messages[3]);
        }


        if (periodSecs <= 0 && null != reportHandle) {
            logger.info(messages[1]);
            reportHandle.cancel(false);
            reportHandle = null;
        }

    }

    public void putEntry(TransactionContext2 context, ThreadExecutionTimer executionTimer) {
        // context and its transaction config must be non-null. When stall tracking is disabled the
        // call is ignored, so such transactions never appear in the cache.
        if (context.getTransactionConfig().isStallTrackingEnabled())
            transactionCache.put(context, executionTimer);
    }

    public void removeEntry(TransactionContext2 context) {
        // Uses the same flag check as putEntry, so a context that was never added is not looked up
        // here either.
        if (context.getTransactionConfig().isStallTrackingEnabled())
            transactionCache.remove(context);
    }


    public ThreadExecutionTimer getEntry(TransactionContext2 context) {
        return transactionCache.get(context);
    }


    public int size() {
        return transactionCache.getCount();
    }


    /**
     * Builds one formatted line per cached context from its name, its timer's elapsed time as a
     * duration, and a description of the context's thread from StackTraceCapture.
     */
    public String[] describeEntries() {
        List<String> entryDescrips = new ArrayList<String>();

        Set<TransactionContext2> contextSet = transactionCache.keys();
        for (TransactionContext2 context : contextSet) {

            ThreadExecutionTimer timer = transactionCache.get(context);
            String elapsedTime = TimeFormatter.formatDuration(timer.getElapsedTime());

            String cxtxName = context.getName();
            entryDescrips.add(String.format(messages[7], cxtxName, elapsedTime, StackTraceCapture.describe(context.getThread())));
        }

        String[] results = new String[entryDescrips.size()];
        return CollectionUtil.toArray(entryDescrips, results);
    }

    private static final String[] messages;


    static {
        // Filled in a static block; this runs during class initialization, before any constructor,
        // which reads messages[4] through messages[6].
        messages = new String[]{
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars("")),
                decodeString(toXorChars(""))};
    }

    /**
     * Changes the character only when the input is exactly one character long; otherwise the array
     * is returned as produced by toCharArray.
     */
    private static char[] toXorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x9;
        }
        return cs;
    }

    /**
     * XORs each character in place with a key picked by its index mod 5, then returns the interned
     * String of the modified array.
     */
    private static String decodeString(char[] y) {
        for (int i = 0, l = y.length; i < l; ++i) {
            y[i] ^= ((char) ((char) i % 5) == 0) ? (89) : (((char) i % 5) == 1) ? (86) : (((char) i % 5) == 2) ? (111) : (((char) i % 5) == 3) ? (111) : (9);
        }
        return (new String(y)).intern();
    }
}
