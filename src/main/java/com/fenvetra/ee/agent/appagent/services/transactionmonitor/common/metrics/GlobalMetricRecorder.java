package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionContext2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorProvider;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Records application-wide ("overall application performance") metrics, such
 * as errors per minute, whether or not they belong to a transaction.
 */
public class GlobalMetricRecorder {

    private static final Logger logger = Logger.getLogger(GlobalMetricRecorder.class.getName());

    /** path of the application-wide error metric */
    public static final String ERRORS_PATH = "Overall Application Performance|";

    private final AggregatorProvider provider;
    private volatile MetricAggregator errorsAggregator;
    private final AtomicLong errorCount = new AtomicLong();
    private final AtomicLong transactionErrorCount = new AtomicLong();

    public GlobalMetricRecorder() {
        this(null);
    }

    /** @param provider where the aggregators come from; null to only count */
    public GlobalMetricRecorder(AggregatorProvider provider) {
        this.provider = provider;
    }

    /**
     * Record one error of the given level, of {@code transaction} when known.
     */
    public void recordError(TransactionContext2 transaction, int level) {
        errorCount.incrementAndGet();
        if (transaction != null) {
            transactionErrorCount.incrementAndGet();
        }
        MetricAggregator aggregator = errorsAggregator();
        if (aggregator != null) {
            aggregator.add(1L);
        }
    }

    private MetricAggregator errorsAggregator() {
        MetricAggregator aggregator = errorsAggregator;
        if (aggregator == null && provider != null) {
            synchronized (this) {
                aggregator = errorsAggregator;
                if (aggregator == null) {
                    try {
                        aggregator = provider.registerAggregator(MetricFactory.create(
                                ERRORS_PATH + CounterNameResolver.resolve(BTPerformanceCounterType.ERRORS_PER_MIN),
                                BTPerformanceCounterType.ERRORS_PER_MIN));
                        errorsAggregator = aggregator;
                    } catch (Exception e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Could not register the application error metric", e);
                        }
                    }
                }
            }
        }
        return aggregator;
    }
}
