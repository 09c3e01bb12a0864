/*
 * Gathers per-thread call counts and elapsed nanoseconds for each METRIC kind, but only when a
 * system property is present at class load. markStart stores a start time in the calling thread's
 * ThreadMetrics, and markEnd adds the elapsed time and one call to that thread's slots for the
 * metric's ordinal. Each ThreadMetrics adds itself to a shared Vector. takeSnapshot pauses
 * collection and sums that Vector per ordinal, and diffSnapshot subtracts the snapshot it kept
 * from its previous call. buildReport renders average microseconds and counts. The static block
 * schedules ProxyHealthReporter, whose runs call these methods in that order.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ProxyHealthMonitor
{
    /**
     * buildReport uses entries 0 to 2 to frame each line, and diffSnapshot prints entry 3.
     */
    private final static String[] messages = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    static final Logger LOGGER = Logger.getLogger(decode(toChars("")));
    /**
     * Read once at class load, so setting the property later has no effect. When it is absent,
     * every mark call returns at once and no reporter is scheduled.
     */
    public static final boolean ENABLED = (System.getProperty(decode(toChars(""))) != null);
    private static final int DEFAULT_INTERVAL_SECONDS = 600;
    private static final Vector<ThreadMetrics> allThreadMetrics = new Vector<ThreadMetrics>();
    /**
     * Volatile, so mark calls on any thread see a pause without taking the lock that setCollecting
     * holds.
     */
    private volatile static boolean collecting  = true;
    /**
     * Cumulative totals from the previous diffSnapshot call, and null again after reset.
     */
    private static Map<Integer, MetricTotals> lastSnapshot = null;

    static {
        if (ENABLED) {
            final String interval = System.getProperty(decode(toChars("")));

            // A missing property and a non-numeric one both log an error and keep 600 seconds, a
            // report every ten minutes.
            int intervalValue = DEFAULT_INTERVAL_SECONDS;
            try {
                if (interval != null) {
                    intervalValue = Integer.parseInt(interval);
                } else {
                    LOGGER.error(decode(toChars("")));
                }
            } catch (Exception x) {
                LOGGER.error(decode(toChars("")));
            }

            ProxyHealthReporter reporterTask = new ProxyHealthReporter();
            // The same interval serves as the initial delay and as the period, both in seconds.
            AgentConfiguration.getScheduler().schedule(reporterTask, intervalValue, intervalValue,
                        AgentTimeUnit.SECONDS);
        }
    }

    /**
     * ThreadLocal gives each thread its own value, so counter updates are not shared between
     * threads.
     */
    static ThreadLocal<ThreadMetrics> threadLocalMetrics = new ThreadMetricsLocal();
    public static boolean shortCircuit;

    public static synchronized void setCollecting(boolean collectingReading) {
        collecting = collectingReading;
    }

    public static void markStart() {
        if (!ENABLED) {
            return;
        }
        if (!collecting) {
            return;
        }

        try {
            ThreadMetrics metk = threadLocalMetrics.get();
            // One start time per thread, so a nested markStart overwrites the outer one before its
            // markEnd runs.
            metk.startTime.value = System.nanoTime();
        } catch (Exception x) {
            x.printStackTrace(System.out);
        }
    }

    public static void markEnd(final ProxyHealthDataHolder.METRIC type) {
        if (!ENABLED) {
            return;
        }

        if (!collecting) {
            return;
        }

        try {
            ThreadMetrics metk = threadLocalMetrics.get();
            // Elapsed nanos from markStart: a start of 1,000,000 and a now of 1,250,000 add
            // 250,000 to this ordinal's total.
            metk.totalTimes[type.ordinal()].add(System.nanoTime() - metk.startTime.value);
            metk.callCounts[type.ordinal()].increment();
        } catch (Exception x) {
            x.printStackTrace(System.out);
        }
    }

    /**
     * Uses the caller's own start time, so it does not rely on markStart having run on this
     * thread.
     */
    public static void markEnd(final ProxyHealthDataHolder.METRIC type, final long startTime) {
        if (!ENABLED) {
            return;
        }

        if (!collecting) {
            return;
        }

        try {
            ThreadMetrics metk = threadLocalMetrics.get();
            metk.totalTimes[type.ordinal()].add(System.nanoTime() - startTime);
            metk.callCounts[type.ordinal()].increment();
        } catch (Exception x) {
            x.printStackTrace(System.out);
        }
    }

    public static void reset() {
        // Pausing around the clear keeps mark calls from updating counters while registrations are
        // dropped.
        setCollecting(false);
        lastSnapshot = null;
        allThreadMetrics.clear();
        setCollecting(true);
    }

    public static Map<Integer, MetricTotals> takeSnapshot() {
        final boolean s = shortCircuit;

        // The pause plus a 50 ms wait lets mark calls already in progress finish before the
        // counters are read. The finally block restores collecting even if summing throws.
        setCollecting(false);
        try {
            // wait 50ms for stray threads to finish
            Thread.sleep(50);
        } catch (final InterruptedException x) {
            x.printStackTrace(System.out);
        }
        try {
            final Map<Integer, MetricTotals> localSnapshot = new HashMap<Integer, MetricTotals>();
            for (ThreadMetrics aThreadMetrics : allThreadMetrics) {
                for (int j = 0; j < ProxyHealthDataHolder.METRIC.values().length; j++) {
                    // Ordinals with zero calls are skipped, so keys exist only for metrics seen on
                    // some thread. Two threads with 3 and 5 calls on ordinal 1 give a count of 8
                    // and their summed nanos.
                    if (aThreadMetrics.callCounts[j].value != 0) {
                        MetricTotals hdh = localSnapshot.get(j);
                        if (hdh == null) {
                            hdh = new MetricTotals();
                            hdh.metricIndex =j;
                            localSnapshot.put(hdh.metricIndex, hdh);
                        }
                        hdh.totalTime += aThreadMetrics.totalTimes[j].value;
                        hdh.count += aThreadMetrics.callCounts[j].value;
                    }
                    if (s) break;
                }
                if (s) break;
            }
            return localSnapshot;
        } catch (final Exception x) {
            x.printStackTrace(System.out);
        } finally {
            setCollecting(true);
        }
        // Reached only when summing throws, and callers then get null.
        return null;
    }

    private static StringBuilder buildReport(Map<Integer, MetricTotals> theSnap) {
        final boolean s = shortCircuit;
        final StringBuilder localStr = new StringBuilder();

        if (theSnap != null) {
            final ProxyHealthDataHolder.METRIC[] aValues = ProxyHealthDataHolder.METRIC.values();
            for (MetricTotals hdh : theSnap.values()) {
                // The mean is in nanos and is then divided by 1000 into microseconds. 5,000,000 ns
                // over 4 calls is 1,250,000 ns, reported as 1250.0. A diff with no new calls has
                // count 0 and reports 0.
                double resultInNanos = hdh.count > 0 ?   hdh.totalTime * 1.0 / hdh.count : 0;
                resultInNanos /= 1000.;
                localStr.append(messages[2] +
                                aValues[hdh.metricIndex].name() +
                                messages[0] +
                                resultInNanos + messages[1] +
                                hdh.count + "\n");
                if (s) break;
            }
        }
        return localStr;
    }

    // returns the difference to the last snapshot and keeps the new snapshot as the last one;
    // the first call returns the new snapshot itself
    public static Map<Integer, MetricTotals> diffSnapshot(final Map<Integer, MetricTotals> newSnapshot) {
        final boolean s = shortCircuit;

        setCollecting(false);
        try {
            final Map<Integer, MetricTotals> diffSnapshot = new HashMap<Integer, MetricTotals>();

            // A null input throws inside the try, prints the trace and returns null, which is what
            // a failed takeSnapshot passes in.
            for (Integer key : newSnapshot.keySet()) {
                final MetricTotals newhdh = newSnapshot.get(key);
                // An empty newSnapshot never enters the loop and is still stored below, so the
                // next call passes every entry through unchanged.
                if (lastSnapshot == null) {
                    lastSnapshot = newSnapshot;
                    return newSnapshot;
                }
                final MetricTotals oldhdh = lastSnapshot.get(key);

                if (oldhdh != null) {
                    // there was a previous record
                    MetricTotals diffhdh = new MetricTotals();
                    // Totals are cumulative since start or reset, so subtraction gives the last
                    // interval's activity: 10 calls now minus 6 before yields 4.
                    diffhdh.count = newhdh.count - oldhdh.count;
                    diffhdh.totalTime = newhdh.totalTime - oldhdh.totalTime;
                    diffhdh.metricIndex = newhdh.metricIndex;
                    diffSnapshot.put(key, diffhdh);
                }
                else {
                    // metric just appeared, put in diff
                    System.out.println(messages[3]);
                    // The MetricTotals object itself is shared with newSnapshot, not copied.
                    diffSnapshot.put(key, newhdh);
                }
                if (s) break;
            }
            // Keys present last time but missing now are left out of the diff.
            lastSnapshot = newSnapshot;

            return diffSnapshot;
        } catch (final Exception x) {
            x.printStackTrace(System.out);
        } finally {
            setCollecting(true);
        }
        return null;
    }
    /**
     * Returned raw so that ThreadMetrics constructors can add themselves to it.
     */
    static Vector getThreadMetrics()
    {
        return allThreadMetrics;
    }
    /**
     * Entry point for the reporter, where a null map yields an empty report.
     */
    static StringBuilder formatReport(Map theResults)
    {
        return buildReport(theResults);
    }

    // strings shorter than two characters carry an extra mask on their first character
    private static char[] toChars(String masked)
    {
        // toCharArray returns a fresh array, which decode then overwrites in place.
        char[] chars = masked.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    // decodes characters masked with a repeating five-value XOR key
    private static String decode(char[] chars)
    {
        // Works in place on the given array and interns the result, so equal outputs share one
        // instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
