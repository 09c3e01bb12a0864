/*
 * Picks the reporter that the shared metric aggregator sends its results to, and forwards flush
 * requests to that reporter. A property decides between a background transaction data reporter and
 * a default reporter. When the property is absent, the caller-info collection setting decides
 * instead. The background reporter is also handed to the current transaction monitor, if one
 * exists. An agent name override, when present, sets the aggregator mode, and a value that setMode
 * rejects is only logged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AbstractMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.MetricAggregationListener;
import com.fenvetra.ee.util.PropertyUtil;
import com.fenvetra.ee.util.string.StringUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricAggregationManager
{
    private static Logger logger = Logger.getLogger(decodeString(decodeCharArray("")));
    private static final String propertyName = decodeString(decodeCharArray(""));
    private static final String errorPrefix = decodeString(decodeCharArray(""));
    private MetricAggregationListener aggregator;

    public MetricAggregationManager() {
        // A present property is parsed with getBoolean using true as its default, and in that case
        // the caller-info setting is not consulted.
        String enableSumSquare = PropertyUtil.getProperty(propertyName);
        boolean b = true;
        if (enableSumSquare != null) {
            b = StringUtils.getBoolean(enableSumSquare, true);
        } else {
            b = TransactionMonitorService.isCollectCallerInfo();
        }
        if (b) {
            BackgroundTransactionDataReporter background = new BackgroundTransactionDataReporter();
            this.aggregator = background;
            TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
            if (monitor != null) {
                monitor.setBackgroundDataReporter(background);
            }
        } else {
            this.aggregator = new DefaultMetricReporter();
        }
        // setReporter is a static call, so the choice applies to AbstractMetricAggregator as a
        // whole rather than to this instance.
        AbstractMetricAggregator.setReporter(this.aggregator);

        String agentName = TransactionMonitorService.getAgentNameOverride();
        if (agentName != null) {
            // The reporter is already installed at this point, so a rejected mode still leaves the
            // constructor with a working reporter.
            try {
                AbstractMetricAggregator.setMode(agentName);
            } catch (IllegalArgumentException e) {
                logger.error(errorPrefix + agentName);
            }
        }
    }

    /**
     * The constructor assigns aggregator on every path, so the null check only matters if that
     * assignment is skipped.
     */
    public void flush() {
        if (this.aggregator != null) {
            this.aggregator.flush();
        }
    }

    /**
     * A one-character array is XORed with a fixed mask; arrays of any other length are returned
     * unchanged.
     */
    private static char[] decodeCharArray(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0]^=0x0c;
        }
        return chars;
    }

    /**
     * Each character is XORed in place with one of five keys chosen by index mod 5, and the result
     * is interned; for example, index 7 uses the key for case 2.
     */
    private static String decodeString(char[] chars) {
        for (int i=0, len=chars.length; i<len; i++) {
            switch (i%5) {
                case 0: chars[i] ^= 119; break;
                case 1: chars[i] ^= 68; break;
                case 2: chars[i] ^= 118; break;
                case 3: chars[i] ^= 53; break;
                default: chars[i] ^= 12; break;
            }
        }
        return new String(chars).intern();
    }

}
