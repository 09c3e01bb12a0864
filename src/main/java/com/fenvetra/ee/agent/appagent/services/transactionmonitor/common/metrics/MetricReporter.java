/*
 * Adds values to a business transaction's aggregators and registers exit-call metrics with the
 * agent's metric handler. Each record method looks up the aggregator for a counter through the
 * transaction's metric registry, adds a count or a sample, then recycles the counter. Aggregator
 * creation and registration failures are logged as warnings instead of thrown, and in that case
 * the counter is not recycled. reportExitCall does nothing unless a monitor, its agent context and
 * a metric handler are all present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.AgentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.BusinessTransaction2;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.AggregatorCreationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.util.org.apache.log4j.Logger;

public class MetricReporter {
    private static final Logger logger;
    /**
     * Amount that recordDefaultCount adds.
     */
    public static final int DEFAULT_INCREMENT = 1;
    private static final String[] strings;

    /**
     * Adds exactly 1; recycle runs only after a successful add, so on failure the counter is left
     * intact for the toString in the warning.
     */
    public void recordIncrement(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter) {
        try {
            businessTransaction.getMetricRegistry().aggregatorFor(counter).add(1L);
            counter.recycle();
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            logger.warn(strings[0] + counter.toString() + "", aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + counter.toString() + "", metricRegistrationException);
        }
    }

    /**
     * Same as recordIncrement with a count of 1, through the int overload.
     */
    public void recordDefaultCount(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter) {
        this.recordIncrement(businessTransaction, counter, 1);
    }

    public void recordIncrement(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter, int count) {
        try {
            businessTransaction.getMetricRegistry().aggregatorFor(counter).add(count);
            counter.recycle();
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            logger.warn(strings[0] + counter.toString() + "", aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + counter.toString() + "", metricRegistrationException);
        }
    }

    /**
     * Takes a long so that counts beyond the int range can be added.
     */
    public void recordCount(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter, long count) {
        try {
            businessTransaction.getMetricRegistry().aggregatorFor(counter).add(count);
            counter.recycle();
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            logger.warn(strings[0] + counter.toString() + "", aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + counter.toString() + "", metricRegistrationException);
        }
    }

    /**
     * Uses addSample rather than add, always with true as its second argument, so the value goes
     * in as a sample instead of a plain increment.
     */
    public void recordSampledCount(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter, long count) {
        try {
            businessTransaction.getMetricRegistry().aggregatorFor(counter).addSample(count, true);
            counter.recycle();
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            logger.warn(strings[0] + counter.toString() + "", aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + counter.toString() + "", metricRegistrationException);
        }
    }

    /**
     * Same as the long overload of recordSampledCount, but takes an int count.
     */
    public void recordSampledCount(BusinessTransaction2 businessTransaction, BTPerformanceCounter counter, int count) {
        try {
            businessTransaction.getMetricRegistry().aggregatorFor(counter).addSample(count, true);
            counter.recycle();
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            logger.warn(strings[0] + counter.toString() + "", aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + counter.toString() + "", metricRegistrationException);
        }
    }

    /**
     * Returns without doing anything when the key is null or when no monitor, agent context or
     * metric handler is available, so callers need no checks of their own.
     */
    public void reportExitCall(ExitCallMetricKey key, ExitCallInfo exitCallInfo, String backendId, Object context,
                               boolean reportable) {
        TransactionMonitor monitor = TransactionMonitor.getInstance();
        // A missing monitor gives a null context, which the single check below then catches.
        AgentContext kernel = monitor != null ? monitor.getAgentContext() : null;
        if (key == null || kernel == null || kernel.getMetricHandler() == null) {
            return;
        }
        try {
            // Builds the metric from the key's own counter id and registers it; exitCallInfo,
            // backendId and reportable are used only in the debug message.
            kernel.getMetricHandler().registerAggregator(key.createMetric(key.getCounterId()));
            if (logger.isDebugEnabled()) {
                logger.debug("Exit call " + exitCallInfo + " resolved to backend " + backendId
                        + (reportable ? ", reported as " : ", kept as ") + key);
            }
        }
        catch (AggregatorCreationException aggregatorCreationException) {
            // Failures are logged with the key and swallowed, so one bad registration does not
            // stop the caller.
            logger.warn(strings[0] + key, aggregatorCreationException);
        }
        catch (MetricRegistrationException metricRegistrationException) {
            logger.warn(strings[1] + key, metricRegistrationException);
        }
    }

    static {
        // Index 0 starts each warning about a failed aggregator creation and index 1 each warning
        // about a failed registration.
        strings = new String[]{MetricReporter.decodeString(MetricReporter.decodeChars("")), MetricReporter.decodeString(MetricReporter.decodeChars(""))};
        logger = Logger.getLogger(MetricReporter.decodeString(MetricReporter.decodeChars("")));
    }

    // First step of decoding an obfuscated string constant
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        // Only a single-character input gets this extra XOR with 58.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 58);
        }
        return chars;
    }

    // XORs each character with a rotating five-value key
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int index = 0;
        while (length > index) {
            int ch = chars[index];
            int position = index % 5;
            // The key repeats every five characters, chosen by the index mod 5.
            int key = position != 0 ? (position != 1 ? (position != 2 ? (position != 3 ? 58 : 116) : 61) : 78) : 122;
            chars[index] = (char)(ch ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
