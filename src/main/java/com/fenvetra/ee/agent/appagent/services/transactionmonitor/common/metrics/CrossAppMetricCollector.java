/*
 * Aggregates the values of cross-application exit calls into per-key metric aggregators.
 * reportCall fans one measurement out into several metric types and routes each through
 * recordMetric. recordMetric builds an ExitPointMetricKey2, looks up or creates the aggregator for
 * it in a shared CacheMap, and adds the value. Aggregators live until clearAggregators empties the
 * map, after which later calls create fresh ones through the AggregatorProvider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb.CallType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.javaspecific.CacheMap;
import com.fenvetra.util.org.apache.log4j.Logger;

public class CrossAppMetricCollector
    implements ErrorProcessor
    {
    private static final Logger logger;
    private final AggregatorProvider aggregatorFactory;
    /**
     * Keyed by the full call description plus the metric type; putIfAbsent in recordMetric keeps
     * one aggregator per key even when two calls race.
     */
    private final CacheMap<ExitPointMetricKey2, MetricAggregator> aggregators;
    private static final String errorFormat = decode(charsOf(""));

    static
        {
        logger = Logger.getLogger(decode(charsOf("")));
        }
    
    CrossAppMetricCollector(AggregatorProvider aggregatorFactory)
        {
        this.aggregators = new CacheMap();
        this.aggregatorFactory = aggregatorFactory;
        }

    /**
     * After this, the next value for any key creates a new aggregator from the factory, so earlier
     * totals are no longer reachable from here.
     */
    public void clearAggregators()
        {
        this.aggregators.clear();
        }

    public void flush()
        {
        }

    /**
     * Records between one and four metrics per call. The component summary is always recorded
     * without destination component or BT. An ASYNC call adds a cross-app summary with every
     * destination field null, plus an upstream async BT metric. A non-null destBTName adds a
     * downstream BT metric, typed SYNC only for CallType.SYNC and ASYNC for any other value.
     * Example: an ASYNC call with destBTName gives four records, a SYNC call without it gives one.
     */
    public void reportCall(String sourceBTName, String sourceComponentName, TransactionExitPointType exitType, String exitInstanceId, BTPerformanceCounterType crossAppCallType, String destAppId, String destComponentName, String messageId, String destBTName, CallType callType, long value)
        {
        this.recordMetric(sourceBTName, sourceComponentName, exitType, exitInstanceId, crossAppCallType, destAppId, null, messageId, null, CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_FOR_COMPONENT, value, callType);
        if(callType == CallType.ASYNC)
            {
            this.recordMetric(sourceBTName, sourceComponentName, exitType, exitInstanceId, crossAppCallType, null, null, null, null, CrossAppDownstreamPerformanceCounterKey.MetricType.APP_SUMMARY_CROSS_APP, value, callType);
            this.recordMetric(sourceBTName, sourceComponentName, exitType, exitInstanceId, crossAppCallType, destAppId, destComponentName, messageId, null, CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_UPSTREAM_BT_ASYNC, value, callType);
            }
        if(destBTName != null)
            {
            this.recordMetric(sourceBTName, sourceComponentName, exitType, exitInstanceId, crossAppCallType, destAppId, destComponentName, messageId, destBTName, callType == CallType.SYNC ? CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_SYNC : CrossAppDownstreamPerformanceCounterKey.MetricType.BT_METRIC_FOR_DOWNSTREAM_BT_ASYNC, value, callType);
            }
        }

    /**
     * Each call has its own try block, so a failure for one metric type is logged and does not
     * stop reportCall from recording the rest.
     */
    private void recordMetric(String sourceBTName, String sourceComponentName, TransactionExitPointType exitType, String exitInstanceId, BTPerformanceCounterType crossAppCallType, String destAppId, String destComponentName, String messageId, String destBTName, CrossAppDownstreamPerformanceCounterKey.MetricType metricType, long value, CallType callType)
        {
        try
            {
            ExitPointMetricKey2 key = new ExitPointMetricKey2(sourceBTName, sourceComponentName, exitType, exitInstanceId, crossAppCallType, destAppId, destComponentName, messageId, destBTName, metricType, callType);
            MetricAggregator aggregator = (MetricAggregator)this.aggregators.get(key);
            if(aggregator == null)
                {
                // Two threads can both miss and each build an aggregator; putIfAbsent returns the
                // one already stored, and that one is used so that the value goes into the shared
                // aggregator rather than a discarded one.
                aggregator = this.aggregatorFactory.createAggregator(key.toMetric());
                MetricAggregator ma = this.aggregators.putIfAbsent(key, aggregator);
                if(ma != null)
                    {
                    aggregator = ma;
                    }
                }
            aggregator.aggregate(value, true);
            }
        catch(Exception e)
            {
            logger.error((Object)String.format(errorFormat, e), (Throwable)e);
            }
        }

    // Reverses the XOR obfuscation of a string literal, using a repeating five-value key.
    private static String decode(char[] chars)
        {
        for(int i = 0; i < chars.length; ++i)
            {
            int key;
            switch(i % 5)
                {
                case 0:
                    {
                    key = 21;
                    break;
                    }
                case 1:
                    {
                    key = 32;
                    break;
                    }
                case 2:
                    {
                    key = 61;
                    break;
                    }
                case 3:
                    {
                    key = 82;
                    break;
                    }
                default:
                    {
                    key = 115;
                    }
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        // The result is interned, so equal strings share one instance.
        return new String(chars).intern();
        }

    // Single-character literals get an extra XOR before decoding.
    private static char[] charsOf(String str)
        {
        char[] result = str.toCharArray();
        if(result.length == 1)
            {
            result[0] ^= 0x73;
            }
        return result;
        }
    }
