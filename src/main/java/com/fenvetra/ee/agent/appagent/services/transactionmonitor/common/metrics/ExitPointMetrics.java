/*
 * Records the call count, response time and errors for each exit point by finding or lazily
 * creating an ExitPointMetricSet of three aggregators and adding to them. Targets the filter marks
 * trackable get their own set, kept by name in a CacheMap, while all others share one set per exit
 * point type, kept in an array indexed by the type's ordinal. Each new set asks the
 * AggregatorProvider for three aggregators, one per counter type, built from AggregationRequest
 * tags. clear unregisters per-type sets under a lock on that array and then empties it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ExitPointTypes;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.collections.ArrayFiller;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetrics
implements ErrorProcessor {
    private static final Logger logger;
    /**
     * Sized to the number of exit point types so ordinal() indexes it directly; slots start null
     * and are filled on first use.
     */
    private volatile ExitPointMetricSet[] metricsByOrdinal = new ExitPointMetricSet[ExitPointTypes.count()];
    /**
     * Holds sets only for trackable target names and is keyed by name alone, so one name under two
     * exit point types shares a single set.
     */
    private CacheMap<String, ExitPointMetricSet> metricsByName = new CacheMap<>();
    private AggregatorProvider metricAggregator;
    private final CustomExitPointFilter exitPointPolicy;

    public ExitPointMetrics(AggregatorProvider aggregatorProvider) {
        this.metricAggregator = aggregatorProvider;
        this.exitPointPolicy = CustomExitPointFilter.getInstance();
    }

    /**
     * Each call adds 1 to calls, the response time to the response-time aggregator and, on error,
     * 1 to errors; a failure to create the set throws before any value is added.
     */
    public void recordCall(TransactionExitPointType transactionExitPointType, String name, int responseTime, boolean isError) throws AggregatorCreationException, MetricRegistrationException {
        this.recordValues(this.getMetricSet(transactionExitPointType, name), responseTime, isError);
    }

    private void recordValues(ExitPointMetricSet exitPointMetricSet, int responseTime, boolean isError) {
        exitPointMetricSet.getCallsAggregator().add(1L);
        exitPointMetricSet.getResponseTimeAggregator().add(responseTime);
        if (isError) {
            exitPointMetricSet.getErrorsAggregator().add(1L);
        }
    }

    private ExitPointMetricSet getMetricSet(TransactionExitPointType transactionExitPointType, String name) throws AggregatorCreationException, MetricRegistrationException {
        if (this.exitPointPolicy.isTrackable(transactionExitPointType, name)) {
            ExitPointMetricSet exitPointMetricSet = this.metricsByName.get(name);
            // Two threads may both build a set; putIfAbsent keeps the first one stored and returns
            // it, so every caller ends up using the stored set.
            if (exitPointMetricSet == null) {
                ExitPointMetricSet created = this.createMetricSet(transactionExitPointType, name);
                exitPointMetricSet = this.metricsByName.putIfAbsent(name, created);
                if (exitPointMetricSet == null) {
                    exitPointMetricSet = created;
                }
            }
            return exitPointMetricSet;
        }
        int ordinal = transactionExitPointType.ordinal();
        // The set is built outside the lock and stored only if the slot is still empty, so a
        // concurrent creator's set may win and this one is dropped; the final read returns
        // whichever set was stored.
        if (this.metricsByOrdinal[ordinal] == null) {
            ExitPointMetricSet exitPointMetricSet = this.createMetricSet(transactionExitPointType, name);
            ExitPointMetricSet[] exitPointMetricSetArray = this.metricsByOrdinal;
            // Locks the array object itself, the same monitor that clear takes.
            synchronized (exitPointMetricSetArray) {
                if (this.metricsByOrdinal[ordinal] == null) {
                    this.metricsByOrdinal[ordinal] = exitPointMetricSet;
                }
            }
        }
        return this.metricsByOrdinal[ordinal];
    }

    private ExitPointMetricSet createMetricSet(TransactionExitPointType transactionExitPointType, String name) throws AggregatorCreationException, MetricRegistrationException {
        // The three requests share the exit point type and name and differ only in counter type;
        // if any of them fails, the exception propagates and no set is built.
        MetricAggregator responseTimeAggregator = this.resolveAggregator(new AggregationRequest(transactionExitPointType, name, BTPerformanceCounterType.AVERAGE_RESPONSE_TIME));
        MetricAggregator callsAggregator = this.resolveAggregator(new AggregationRequest(transactionExitPointType, name, BTPerformanceCounterType.CALLS_PER_MIN));
        MetricAggregator errorsAggregator = this.resolveAggregator(new AggregationRequest(transactionExitPointType, name, BTPerformanceCounterType.ERRORS_PER_MIN));
        return new ExitPointMetricSet(responseTimeAggregator, callsAggregator, errorsAggregator, new ExitPointMetricsCallback(this, this, transactionExitPointType));
    }

    private MetricAggregator resolveAggregator(AggregationRequest aggregationRequest) throws AggregatorCreationException, MetricRegistrationException {
        // The request turns type, name and counter into tags, which the provider maps to an
        // aggregator.
        return this.metricAggregator.getAggregator(aggregationRequest.buildTags());
    }

    public void clear() {
        // Mode is read once; with mode 0 the loop visits every slot, and with any other mode it
        // stops after the first slot.
        int flag = Settings.mode;
        ExitPointMetricSet[] exitPointMetricSetArray = this.metricsByOrdinal;
        synchronized (exitPointMetricSetArray) {
            ExitPointMetricSet[] metricSets = this.metricsByOrdinal;
            for (ExitPointMetricSet metricSet : metricSets) {
                if (metricSet != null) {
                    metricSet.unregister(this.metricAggregator);
                }
                if (flag != 0) {
                    break;
                }
            }
            // Slots are nulled under the same lock that getMetricSet uses, so the next call for a
            // type builds a fresh set; the name-keyed sets in metricsByName are not touched here.
            ArrayFiller.fill(this.metricsByOrdinal, null);
        }
    }

    public void onRelease() {
    }

    /**
     * Static bridge that lets other code in this package get an aggregator through an instance's
     * provider, since resolveAggregator is private.
     */
    static MetricAggregator aggregatorOf(ExitPointMetrics exitPointMetrics, AggregationRequest aggregationRequest) throws AggregatorCreationException, MetricRegistrationException {
        return exitPointMetrics.resolveAggregator(aggregationRequest);
    }

    static {
        // XOR-decodes the logger name
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int ch = chars[index];
            int position = index % 5;
            int key = position != 0 ? (position != 1 ? (position != 2 ? (position != 3 ? 55 : 6) : 88) : 70) : 92;
            chars[index] = (char)(ch ^ key);
            ++index;
        }
        String loggerName = new String(chars).intern();
        index = length;
        logger = Logger.getLogger(loggerName);
    }
}
