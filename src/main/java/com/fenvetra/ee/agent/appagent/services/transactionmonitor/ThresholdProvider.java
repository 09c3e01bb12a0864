package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;

/**
 * Gives the response time thresholds that apply to a business transaction
 * in the current minute.
 */
public interface ThresholdProvider {

    BTCurrentMinuteThresholds getThresholds(BusinessTransaction2 transaction);
}
