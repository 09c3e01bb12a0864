/*
 * Records call counts, durations, errors and named per-info-point metrics into aggregators from a
 * TransactionInterceptor that is built over the agent's aggregator provider. One path, through
 * record, recordElapsed and recordAbandoned, asks the interceptor for aggregators by qualifier on
 * every call. The InfoPoint path creates an AggregatorSet the first time an info point is used,
 * stores it on that info point and reuses it afterwards, adding per-name response-time and
 * calls-per-minute aggregators as they are needed. The report methods only forward to the matching
 * record methods. A pending counter, compared against a threshold, and a volatile warning flag
 * hold the rest of the state; reset clears the counter but not the flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitCallContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.AggregatorSet;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.InfoPoint;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricLookupException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.controller.api.dto.InfoPointMetricDefinition;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricsRecorder2 implements ErrorProcessor, MetricsRecorder
{
    private final TransactionInterceptor metricStore;
    private final AgentContext kernel;
    private static final Logger log = Logger.getLogger(decode(encode("")));
    /**
     * The call count that recordCall adds for each call.
     */
    private static final int UNIT_WEIGHT = 1;
    /**
     * Zeroed by the constructor and by reset, and raised only by incrementCount.
     */
    private int pendingCount;
    /**
     * isOverThreshold turns true only once pendingCount exceeds 5, that is, after the sixth
     * incrementCount since the last reset.
     */
    private static final int THRESHOLD = 5;
    /**
     * Volatile, so a setParseFailureWarned on one thread is seen by isParseFailureWarned on
     * others; nothing here ever clears it.
     */
    private volatile boolean parseFailureWarned;

    public MetricsRecorder2(AgentContext kernel)
    {
        this.kernel = kernel;
        metricStore = new TransactionInterceptor(kernel.getAggregatorProvider());

        this.pendingCount = 0;
    }

    public void reset()
    {
        metricStore.reset();
        this.pendingCount = 0;
    }

    public void flush()
    {
    }

    /**
     * No qualifier, one call and no errors.
     */
    public void record(long duration)
    {
        recordFor(null, duration, 1L, 0L);
    }

    public void recordElapsed(int elapsed, ExitCallContext call)
    {
        recordFor(qualifierOf(call), elapsed, 1L, 0L);
    }

    /**
     * Passes zero calls and one error, so recordFor skips both the call-count and the duration
     * aggregators and records only the error.
     */
    public void recordAbandoned(ExitCallContext call)
    {
        recordFor(qualifierOf(call), 0L, 0L, 1L);
    }

    /**
     * Yields null when the context or its business transaction is missing, so the value is
     * recorded under a null qualifier.
     */
    private static String qualifierOf(ExitCallContext call)
    {
        return call != null && call.getBusinessTransaction() != null ? call.getBusinessTransaction().getName() : null;
    }

    /**
     * All three aggregators are requested on every call, even when only one gets a value. A null
     * aggregator or a zero amount is simply skipped.
     */
    private void recordFor(String qualifier, long duration, long calls, long errors)
    {
        MetricAggregator callCount = metricStore.createCallCountAggregator(qualifier);
        MetricAggregator durations = metricStore.createDurationAggregator(qualifier);
        MetricAggregator errorCount = metricStore.createErrorCountAggregator(qualifier);
        if (callCount != null && calls > 0)
        {
            callCount.record(calls);
        }
        // The duration is gated on calls, not on itself, so a zero duration is still recorded for
        // a normal call but never for an abandoned one.
        if (durations != null && calls > 0)
        {
            durations.record(duration);
        }
        if (errorCount != null && errors > 0)
        {
            errorCount.record(errors);
        }
    }

    public void recordCall(long callDuration, boolean error, String qualifier, InfoPoint infoPoint)
    {
        // Records every call, including zero error counts, unlike recordFor. For example,
        // recordCall(40, false, q, ip) records a call count of 1, a duration of 40 and an error
        // count of 0.
        updateCounters(callDuration, UNIT_WEIGHT, error ? 1L : 0L, qualifier, infoPoint);
    }

    public void reportCall(long callDuration, boolean error, String qualifier, InfoPoint infoPoint)
    {
        recordCall(callDuration, error, qualifier, infoPoint);
    }

    public void reportAverage(String metricName, long value, String qualifier, InfoPoint infoPoint)
    {
        recordAverageResponse(metricName, value, qualifier, infoPoint);
    }

    public void reportSum(String metricName, long value, String qualifier, InfoPoint infoPoint)
    {
        recordCallsPerMin(metricName, value, qualifier, infoPoint);
    }

    public boolean isParseFailureWarned()
    {
        return parseFailureWarned;
    }

    public void setParseFailureWarned()
    {
        parseFailureWarned = true;
    }

    public void updateCounters(long callDuration, long callCount, long errorCount, String qualifier, InfoPoint infoPoint)
    {
        // infoPoint must be non-null. Its AggregatorSet is created on first use and then stays
        // attached for later calls.
        AggregatorSet aggregators = infoPoint.getAggregators();
        if (aggregators == null)
        {
            if (log.isTraceEnabled()) log.trace(strings[6] + qualifier);
            aggregators = attachMetrics(qualifier, infoPoint);
        }
        // Unlike recordFor, a zero value is still passed to each aggregator that is present.
        if (aggregators.callCountAggregator != null) aggregators.callCountAggregator.record(callCount);
        if (aggregators.durationAggregator != null) aggregators.durationAggregator.record(callDuration);
        if (aggregators.errorCountAggregator != null) aggregators.errorCountAggregator.record(errorCount);

        // Traces the identity hashes of the info point's own aggregators, then the hashes of the
        // aggregators the provider returns for the interceptor's keys, so the two lines show
        // whether they are the same instances.
        if (log.isTraceEnabled())
        {
            int callsId = System.identityHashCode(aggregators.callCountAggregator);
            int durationId = System.identityHashCode(aggregators.durationAggregator);
            int errorsId = System.identityHashCode(aggregators.errorCountAggregator);
            StringBuilder s = new StringBuilder();
            s.append(strings[9] + qualifier);
            s.append(strings[5]);
            s.append(strings[8]).append(callsId).append(strings[2]);
            s.append(strings[3]).append(durationId).append(strings[2]);
            s.append(strings[7]).append(errorsId);
            log.trace(s.toString());

            MetricKey mc = metricStore.getCallCountKey(qualifier);
            MetricKey mr = metricStore.getDurationKey(qualifier);
            MetricKey me = metricStore.getErrorCountKey(qualifier);
            callsId = aggregatorIdentity(mc, kernel.getAggregatorProvider());
            durationId = aggregatorIdentity(mr, kernel.getAggregatorProvider());
            errorsId = aggregatorIdentity(me, kernel.getAggregatorProvider());
            StringBuilder s2 = new StringBuilder();
            s2.append(strings[4] + qualifier);
            s2.append(strings[8] + callsId).append(strings[2]);
            s2.append(strings[3] + durationId).append(strings[2]);
            s2.append(strings[7] + errorsId);
            log.trace(s2.toString());
        }
    }

    private int aggregatorIdentity(MetricKey key, AggregatorProvider provider)
    {
        MetricAggregator aggregator = null;
        try
        {
            aggregator = provider.getAggregator(key);
        }
        catch(MetricLookupException e)
        {
            // The aggregator stays null here, and System.identityHashCode(null) returns 0, so a
            // traced id of 0 marks a failed or empty lookup.
            log.trace(strings[0] + key.getName() + strings[1]);
        }
        int id = System.identityHashCode(aggregator);
        return id;
    }

    private AggregatorSet attachMetrics(String qualifier, InfoPoint infoPoint)
    {
        AggregatorSet aggregators = new AggregatorSet(
                metricStore.createCallCountAggregator(qualifier),
                metricStore.createDurationAggregator(qualifier),
                null,
                metricStore.createErrorCountAggregator(qualifier)
        );
        // Storing the set on the info point is what lets later calls skip creation.
        infoPoint.setAggregators(aggregators);
        return aggregators;
    }

    /**
     * Returns the cached response-time aggregator for metricName, creating and caching it on first
     * request. If creation throws either exception, a warning is logged and null is returned, and
     * the next call tries again because nothing was cached.
     */
    public MetricAggregator getAggregator(String metricName, String qualifier, InfoPoint infoPoint)
    {
        AggregatorSet aggregators = infoPoint.getAggregators();

        if (aggregators == null)
        {
            aggregators = attachMetrics(qualifier, infoPoint);
        }

        MetricAggregator aggregator = aggregators.getResponseTimeAggregator(metricName);
        MetricCounter name = null;

        try
        {
            if (aggregator == null)
            {
                // Arguments follow the constructor's order, so metricName fills the counter's
                // qualifier and qualifier fills its name.
                name = new MetricCounter(InfoPointPerformanceCounterType.AVERAGE_RESPONSE_TIME, metricName, qualifier);
                aggregator = metricStore.createAggregator(name);
                // The aggregator is cached only after createAggregator succeeds.
                aggregators.putResponseTimeAggregator(metricName, aggregator);
            }
        }
        catch (AggregatorCreationException e)
        {
            log.warn(strings[10] + name + "", e);
        }
        catch (MetricRegistrationException e)
        {
            log.warn(strings[11] + name + "", e);
        }

        return aggregator;
    }

    public void recordAverageResponse(String metricName, long elapsed, String qualifier, InfoPoint infoPoint)
    {
        if (log.isTraceEnabled()) log.trace(strings[14] + qualifier  + strings[12]+ metricName);
        MetricAggregator aggregator = getAggregator(metricName, qualifier, infoPoint);
        // A null from getAggregator means the value is dropped without further logging.
        if (aggregator != null) aggregator.record(elapsed);
    }

    public void recordCallsPerMin(String metricName, long value, String qualifier, InfoPoint infoPoint)
    {
        if (log.isTraceEnabled()) log.trace(strings[13] + qualifier + strings[12] + metricName);

        AggregatorSet aggregators = infoPoint.getAggregators();

        if (aggregators == null)
        {
            aggregators = attachMetrics(qualifier, infoPoint);
        }
        

        // Same lazy create-and-cache pattern as getAggregator, but over the calls-per-minute map.
        MetricAggregator aggregator = aggregators.getCallsPerMinAggregator(metricName);
        MetricCounter name = null;
        try
        {

            if (aggregator == null)
            {
                name = new MetricCounter(InfoPointPerformanceCounterType.CALLS_PER_MIN, metricName, qualifier);
                aggregator = metricStore.createAggregator(name);
                aggregators.putCallsPerMinAggregator(metricName, aggregator);
            }
            // The record call sits inside the try, so when creation fails the value is dropped
            // after the warning.
            aggregator.record(value);
        }
        catch (AggregatorCreationException e)
        {
            log.warn(strings[10] + name + "", e);
        }
        catch (MetricRegistrationException e)
        {
            log.warn(strings[11] + name + "", e);
        }

    }

    public void registerMetric(InfoPointMetricDefinition metricPattern, String definition)
    {
        if (log.isTraceEnabled()) log.trace(strings[16] + metricPattern + strings[17] + definition);
        metricStore.registerMetric(metricPattern, definition);
    }

    /**
     * Unlike the private overload, this registers the info point with the interceptor and attaches
     * no AggregatorSet.
     */
    public void attachMetrics(InfoPoint infoPoint)
    {
        if (log.isTraceEnabled()) log.trace(strings[15] + infoPoint.getName());
        metricStore.registerInfoPoint(infoPoint);
    }

    public boolean isOverThreshold()
    {
        return this.pendingCount > THRESHOLD;
    }

    public void incrementCount()
    {
        this.pendingCount++;
    }

    

    /**
     * Indices are shared by all the log calls in this class; reordering entries changes which text
     * each message uses.
     */
    private final static String[] strings = new String[]
        {
/* 0 */     decode(encode("")),
/* 1 */     decode(encode("")),
/* 2 */     decode(encode("")),
/* 3 */     decode(encode("")),
/* 4 */     decode(encode("")),
/* 5 */     decode(encode("")),
/* 6 */     decode(encode("")),
/* 7 */     decode(encode("")),
/* 8 */     decode(encode("")),
/* 9 */     decode(encode("")),
/* 10 */     decode(encode("")),
/* 11 */     decode(encode("")),
/* 12 */     decode(encode("")),
/* 13 */     decode(encode("")),
/* 14 */     decode(encode("")),
/* 15 */     decode(encode("")),
/* 16 */     decode(encode("")),
/* 17 */     decode(encode("")),
        };

    /**
     * Alters only a one-character input, XORing its char with 'k'.
     */
    private static char[] encode(String s)
    {
        char[] c = s.toCharArray();
        if (c.length == 1)
        {
            c[0] ^= 'k';
        }
        return c;
    }

    /**
     * Same position-modulo-5 XOR scheme as the other classes, with this class's own keys; for
     * example, position 12 uses '\37' because 12 % 5 = 2.
     */
    private static String decode(char[] c)
    {
        int len = c.length;
        for (int i = 0; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0:
                    c[i] ^= '.';
                    break;
                case 1:
                    c[i] ^= '/';
                    break;
                case 2:
                    c[i] ^= '\37';
                    break;
                case 3:
                    c[i] ^= ')';
                    break;
                default:
                    c[i] ^= 'k';
                    break;
            }
        }
        final String intern = new String(c).intern();
        return intern;
    }

}
