package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ThresholdProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.BusinessTransactionMetrics;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;

/**
 * Compares a request's response time with the slow and very slow thresholds
 * of its business transaction: the warning and critical response times the
 * controller configured for it, else thresholds taken from the mean and
 * standard deviation of the transaction's recorded response times.
 */
public class ThresholdEvaluator implements ThresholdProvider {
    private static final int MIN_REQUESTS = 3;
    private static final int SLOW_DEVIATIONS = 3;
    private static final int VERY_SLOW_DEVIATIONS = 4;

    public BTCurrentMinuteThresholds getThresholds(BusinessTransaction2 transaction) {
        SLA sla = transaction != null && transaction.getRuntimeConfig() != null ? transaction.getRuntimeConfig().getSla() : null;
        if (sla != null && sla.getAverageResponseTimeThreshold().getWarningThreshold() > 0) {
            BTCurrentMinuteThresholds configured = new BTCurrentMinuteThresholds();
            configured.setSlowThreshold(sla.getAverageResponseTimeThreshold().getWarningThreshold());
            configured.setVerySlowThreshold(sla.getAverageResponseTimeThreshold().getCriticalThreshold());
            return configured;
        }
        BusinessTransactionMetrics metrics = transaction != null && transaction.getSettings() != null
                ? transaction.getSettings().getMetrics() : null;
        if (metrics == null || metrics.getCount() < MIN_REQUESTS) {
            return null;
        }
        float mean = metrics.getMean();
        float stdDev = metrics.getStdDev();
        BTCurrentMinuteThresholds thresholds = new BTCurrentMinuteThresholds();
        thresholds.setSlowThreshold((int) (mean + SLOW_DEVIATIONS * stdDev));
        thresholds.setVerySlowThreshold((int) (mean + VERY_SLOW_DEVIATIONS * stdDev));
        return thresholds;
    }

    public ThresholdResult evaluate(BusinessTransaction2 transaction, int elapsedMillis) {
        return compare(transaction, elapsedMillis);
    }

    public ThresholdResult compare(BusinessTransaction2 transaction, int elapsedMillis) {
        BTCurrentMinuteThresholds thresholds = getThresholds(transaction);
        if (thresholds == null) {
            return ThresholdResult.DEFAULT;
        }
        if (elapsedMillis > thresholds.getVerySlowThreshold()) {
            return new ThresholdResult(ThresholdCompareResult.Result.VERY_SLOW,
                    elapsedMillis + " ms > " + thresholds.getVerySlowThreshold() + " ms", thresholds);
        }
        if (elapsedMillis > thresholds.getSlowThreshold()) {
            return new ThresholdResult(ThresholdCompareResult.Result.SLOW,
                    elapsedMillis + " ms > " + thresholds.getSlowThreshold() + " ms", thresholds);
        }
        return new ThresholdResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, null, thresholds);
    }
}
