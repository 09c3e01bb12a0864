/*
 * Records timing for asynchronous work attached to a business transaction, using the
 * AsyncTimingContext held by each AsyncCorrelationContext as the shared state. onTransactionEnd
 * and processTiming each read a count from that context and report only when it is zero.
 * onTransactionEnd leads to reportAsyncTime, which sends the async processing duration to the
 * MetricReporter and the MetricsRecorder. processTiming leads to reportEndToEnd, which records
 * end-to-end latency, a count and threshold breaches into aggregators from the current
 * transaction's settings, then marks the context active so later processTiming calls report
 * nothing. register starts a segment on the same context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.snapshot.Candidate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncCorrelationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.MetricsRecorder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.Settings;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AsyncTimingReporter
{
    private static final Logger logger;

    private final MetricsRecorder metrics;
    private final MetricReporter reporter;
    private final AgentContext services;

    /**
     * Message fragments for the debug and error logs below, picked by index. Each entry goes
     * through toKeyedChars and then decode once, when the class is initialised.
     */
    private static final String[] strings = {decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars("")),
            decode(toKeyedChars(""))};

    static {
        logger = Logger.getLogger(decode(toKeyedChars("")));
    }

    public AsyncTimingReporter(MetricsRecorder metrics, MetricReporter reporter) {
        // Uses the agent-wide transaction monitor as the AgentContext; reportEndToEnd later asks
        // it for the current transaction and the threshold service.
        this(metrics, reporter, TransactionMonitorService.getTransactionMonitor());
    }

    public AsyncTimingReporter(MetricsRecorder metrics, MetricReporter reporter, AgentContext services)
    {
        this.metrics = metrics;
        this.reporter = reporter;
        this.services = services;
    }

    /**
     * A missing or unsampled timing context is ignored. Otherwise the latest time is set to now
     * and, only when the context's count is zero, the async processing time is reported.
     */
    public void onTransactionEnd(AsyncCorrelationContext async)
    {

        AsyncTimingContext timingContext = async.getTimingContext();
        if ((timingContext == null) || (!timingContext.isSampled()))
        {
            return;
        }
        long incomingEnd = System.currentTimeMillis();
        // The latest time is updated even when the count turns out nonzero and nothing is reported
        // here.
        timingContext.updateLatestTime(incomingEnd);

        int found = timingContext.getCount();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + timingContext.getStartTime() + strings[7] + found + "");
        }

        if (found != 0) {
            return;
        }

        reportAsyncTime(async);
    }

    /**
     * A null timing context is skipped, so register does nothing for async work that carries no
     * timing.
     */
    public void register(AsyncCorrelationContext async)
    {
        AsyncTimingContext timingContext = async.getTimingContext();
        if (timingContext != null) {
            timingContext.startSegment();
        }
    }

    public long startAsyncTimer(AsyncCorrelationContext async)
    {
        return processTiming(async, false);
    }

    /**
     * Returns the end-to-end latency in ms when this call reports it, else -1. An already active
     * context returns -1 at once. incomingCall picks findSlot over getCurrentValue for the count;
     * startAsyncTimer passes false.
     */
    public long processTiming(AsyncCorrelationContext async, boolean incomingCall)
    {
        long elapsedTime = -1L;

        AsyncTimingContext timingContext = async.getTimingContext();
        if ((timingContext == null) || (timingContext.isActive()))
        {
            return elapsedTime;
        }
        int found;
        if (incomingCall)
            found = timingContext.findSlot();
        else {
            found = timingContext.getCurrentValue();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[8] + timingContext.getStartTime() + strings[7] + found + "");
        }

        // Only a count of zero reports, and the latest time is set to now first.
        if (found == 0) {
            timingContext.updateLatestTime(System.currentTimeMillis());

            elapsedTime = reportEndToEnd(async);
        }

        return elapsedTime;
    }

    /**
     * Reports only when stats collection is on, a timing context exists, the flag holder can be
     * entered, a business transaction is present and the duration is positive.
     */
    public void reportAsyncTime(AsyncCorrelationContext async)
    {
        long componentId = TransactionMonitorService.getComponentId();
        if (!TransactionMonitorService.collectStats) {
            return;
        }

        AsyncTimingContext timingContext = async.getTimingContext();
        if (timingContext == null)
        {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[5] + async.hashCode() + strings[4]);
            }

            return;
        }

        // Only a successful tryEnter(false, true) on the context's flag holder lets the report go
        // on; a failure is logged at debug level and the call returns.
        if (!timingContext.getFlagHolder().tryEnter(false, true)) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[1] + async.hashCode() + strings[4]);
            }

            return;
        }

        long duration = timingContext.getDuration();

        BusinessTransaction2 bt = async.getBusinessTransaction();

        if (logger.isDebugEnabled()) {
            logger.debug(strings[0] + async.hashCode() + strings[6] + timingContext);
        }

        // A zero or negative duration, or a missing business transaction, records nothing, even
        // though the flag holder was already entered above.
        if ((bt == null) || (duration <= 0L)) {
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + duration + strings[2] + bt.getName() + "");
        }

        // Copied so that dropping the last entry leaves the async context's list untouched. For
        // entries [a, b, c] the counter is keyed by [a, b]; a single entry gives an empty list.
        List entries = new ArrayList(async.getComponentEntries());

        if (entries.size() > 0) {
            entries.remove(entries.size() - 1);
        }

        BTPerformanceCounter ctr = new BTPerformanceCounter(componentId, BTPerformanceCounterType.AVERAGE_ASYNC_PROCESSING_TIME, entries);

        // The same duration goes to the reporter as a sampled count for bt and to the metrics
        // recorder.
        this.reporter.recordSampledCount(bt, ctr, duration);
        metrics.record(duration);
    }

    /**
     * Records the context's age as end-to-end latency, keyed by the id parsed from the first
     * component entry. Returns that age only when a current transaction exists and no exception
     * occurs; otherwise it returns -1.
     */
    private long reportEndToEnd(AsyncCorrelationContext async)
    {
        BTPerformanceCounter ctr;
        long elapsedTime = -1L;

        AsyncTimingContext timingContext = async.getTimingContext();
        if (timingContext == null) {
            if (logger.isDebugEnabled()) {
                logger.debug(strings[9] + async.hashCode() + strings[4]);
            }

            return elapsedTime;
        }

        long ageMillis = timingContext.getAgeMillis();

        BusinessTransaction2 bt = async.getBusinessTransaction();

        if (bt == null) {
            return elapsedTime;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(strings[3] + ageMillis + strings[11] + bt.getName() + "");
        }

        List entries = async.getComponentEntries();

        if ((entries == null) || (entries.size() <= 0)) {
            return elapsedTime;
        }

        ComponentEntry firstEntry = (ComponentEntry)entries.get(0);
        // The first entry's value must parse as a long. This call sits outside the try block, so a
        // NumberFormatException reaches the caller.
        long btId = Long.parseLong(firstEntry.getValue());

        List emptyList = Collections.emptyList();

        try
        {
            ActiveTransactionContext txn = this.services.getCurrentContext();
            if (txn != null)
            {
                Settings settings = txn.getTimingContext().getSettings();

                // An existing aggregator from the settings is reused. Only when none is present is
                // one created for an AVERAGE_END_TO_END_LATENCY_TIME counter with no entries; the
                // count aggregator below follows the same rule.
                MetricAggregator aggregator = settings.getEndToEndAggregator();
                if (aggregator == null) {
                    BTPerformanceCounter ctr1 = new BTPerformanceCounter(btId, BTPerformanceCounterType.AVERAGE_END_TO_END_LATENCY_TIME, emptyList);

                    aggregator = txn.getTimingContext().getSettings().createAggregator(ctr1);
                }
                aggregator.record(ageMillis);

                MetricAggregator agg1 = settings.getCountAggregator();
                if (agg1 == null) {
                    BTPerformanceCounter ctr1 = new BTPerformanceCounter(btId, BTPerformanceCounterType.NUM_END_TO_END_COUNT, emptyList);

                    agg1 = txn.getTimingContext().getSettings().createAggregator(ctr1);
                }
                agg1.record(1L);

                // A stalled transaction starts with a STALL result carrying its stall message; any
                // other starts with null. The threshold service then evaluates the age, cast to
                // int, when no result is set yet, and with forceThresholds its result replaces
                // even a stall.
                ThresholdResult threshold = txn.isStalled() ? new ThresholdResult(ThresholdCompareResult.Result.STALL, txn.getStallMessage(), null) : null;

                if (DebugFlags.forceThresholds) {
                    threshold = this.services.getThresholdService().evaluateThreshold(txn.getTimingContext(), (int)ageMillis);
                }
                else if (threshold == null) {
                    threshold = this.services.getThresholdService().evaluateThreshold(txn.getTimingContext(), (int)ageMillis);
                }

                if (threshold != null)
                {
                    BTPerformanceCounterType ctrType = null;
                    // Only SLOW, VERY_SLOW and STALL map to a counter type. Any other result
                    // records no count but still reaches the snapshot candidate below.
                    switch (threshold.getResult()) { case SLOW:
                        ctrType = BTPerformanceCounterType.SLOW_END_TO_END_LATENCY_COUNT;
                        break;
                    case VERY_SLOW:
                        ctrType = BTPerformanceCounterType.VERY_SLOW_END_TO_END_LATENCY_COUNT;
                        break;
                    case STALL:
                        ctrType = BTPerformanceCounterType.STALL_END_TO_END_LATENCY_COUNT;
                        break;
                    default:
                        break;
                    }

                    if (ctrType != null)
                    {
                        ctr = new BTPerformanceCounter(btId, ctrType, emptyList);

                        // Each breach records one occurrence in the aggregator that
                        // createAggregator returns for this counter.
                        txn.getTimingContext().getSettings().createAggregator(ctr).record(1L);
                    }

                    Candidate candidate = txn.getSnapshotCandidate();
                    if (candidate != null)
                    {
                        candidate.consider((int)ageMillis, threshold, txn);
                    }
                }

                // Marking the context active makes later processTiming calls on it return -1
                // without reporting again.
                timingContext.setActive(true);
                elapsedTime = ageMillis;
            }

        }
        catch (Exception ex)
        {
            // An exception thrown before the context is marked active leaves elapsedTime at -1.
            // The first entry's value is included in the message.
            logger.error(String.format(strings[10], new Object[] { ex, firstEntry.getValue() }), ex);
        }
        return elapsedTime;
    }

    // first step of the string table decoding
    private static char[] toKeyedChars(String s) {
        // Only a one-character input is XORed with 0x76 here; empty or longer input passes to
        // decode unchanged. The array is a fresh copy, which decode then changes in place.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x76;
        }
        return cs;
    }

    // XOR-decodes a string table entry with a five-value key
    private static String decode(char[] cs) {
        // The key repeats every five characters by index mod 5. For example, index 7 gives 7 % 5 =
        // 2 and so uses 59. The result is interned, so equal entries share one instance.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 118;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
