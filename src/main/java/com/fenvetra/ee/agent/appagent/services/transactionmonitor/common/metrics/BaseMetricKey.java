/*
 * Holds a numeric value, an optional label and a counter type, and turns them into a metric. It
 * builds a BASE MetricNode, wraps it in an ExecutionSpan with the counter name that
 * CounterNameResolver gives for the type, and passes the span's path to MetricFactory. equals
 * compares value, counter type and label, while hashCode mixes only counter type and label. Keys
 * that differ only in value therefore share a hash yet stay unequal. The Poolable methods here
 * only keep a pooled flag, and reset clears every field so a subclass can refill a reused
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.matchrule.MetricNodeType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.util.Poolable;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.util.org.apache.log4j.Logger;

public class BaseMetricKey
implements Poolable {
    private static final Logger logger;
    protected long value;
    protected BTPerformanceCounterType counterType;
    protected String label;
    /**
     * Taken from CustomExitPointFilter.getInstance() when the key is built; ExitPointMetricKey
     * asks it whether a type and target name are trackable.
     */
    protected final CustomExitPointFilter metricFactory;
    /**
     * Set through setPooled; ExitPointMetricKey.release only parks an instance for reuse when this
     * is true.
     */
    protected boolean pooled = false;
    /**
     * Shared zero-length result for getChildMetrics, so callers get an empty array rather than
     * null without a new allocation each call.
     */
    private static final MetricKey[] EMPTY_METRICS;
    private static final String[] strings;

    public BaseMetricKey(long value, String label, BTPerformanceCounterType counterType) {
        this.value = value;
        this.counterType = counterType;
        this.label = label;
        this.metricFactory = CustomExitPointFilter.getInstance();
    }

    public long getValue() {
        return this.value;
    }

    public BTPerformanceCounterType getCounterType() {
        return this.counterType;
    }

    /**
     * Adds one fixed segment and a property with the decimal text of value, plus a label property
     * only for a non-null label; for value 42 and a null label the node carries just the segment
     * and the property "42".
     */
    protected MetricNode buildTags() {
        MetricNode metricNode = new MetricNode(MetricNodeType.BASE);
        metricNode.addSegment(strings[4]);
        metricNode.addProperty(strings[3], String.valueOf(this.value));
        if (null != this.label) {
            boolean detailedReporting = TransactionMonitorService.enableDetailedReporting;
            if (this.label != null) {
                metricNode.addProperty(strings[2], this.label);
            }
        }
        return metricNode;
    }

    public MetricKey[] getChildMetrics() {
        return EMPTY_METRICS;
    }

    /**
     * The trace call is guarded so the span is only turned into text when trace logging is on;
     * subclasses override this to use richer tags.
     */
    public MetricKey toMetric() {
        MetricNode metricNode = this.buildTags();
        ExecutionSpan executionSpan = new ExecutionSpan(metricNode, CounterNameResolver.resolve(this.counterType));
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0] + executionSpan + "");
        }
        return MetricFactory.create(executionSpan.getPath(), this.counterType);
    }

    public int hashCode() {
        // Starts from the enum hash of counterType and, when a label is set, folds in its hash
        // with multiplier 37; leaving value out still agrees with equals, since equal keys hash
        // alike.
        int n = EnumUtils.enumHashCode(this.counterType);
        if (null != this.label) {
            n = 37 * n + this.label.hashCode();
        }
        return n;
    }

    public boolean equals(Object object) {
        if (!(object instanceof BaseMetricKey)) {
            return false;
        }
        BaseMetricKey baseMetricKey = (BaseMetricKey)object;
        if (this.value != baseMetricKey.getValue()) {
            return false;
        }
        if (this.counterType != baseMetricKey.getCounterType()) {
            return false;
        }
        // ObjectEquality.areEqual is used so two null labels count as equal.
        if (!ObjectEquality.areEqual(this.label, baseMetricKey.label)) {
            return false;
        }
        return true;
    }

    public String toString() {
        return strings[1] + EnumUtils.enumNameCopy(this.counterType, this.counterType) + "";
    }

    @Override
    public void release() {
    }

    /**
     * Returns the key to its zero state with value 0, no counter type or label, and not pooled;
     * ExitPointMetricKey.reset builds on this before a pooled instance is refilled by obtain.
     */
    protected void reset() {
        this.value = 0;
        this.counterType = null;
        this.label = null;
        this.pooled = false;
    }

    @Override
    public void setPooled(boolean value) {
        this.pooled = value;
    }

    @Override
    public boolean isPooled() {
        return this.pooled;
    }

    static {
        // Built once at class load; buildTags, toMetric and toString read fixed indexes of this
        // array, so the order of its entries matters.
        strings = new String[]{BaseMetricKey.decodeString(BaseMetricKey.decodeChars("")), BaseMetricKey.decodeString(BaseMetricKey.decodeChars("")), BaseMetricKey.decodeString(BaseMetricKey.decodeChars("")), BaseMetricKey.decodeString(BaseMetricKey.decodeChars("")), BaseMetricKey.decodeString(BaseMetricKey.decodeChars(""))};
        logger = Logger.getLogger(BaseMetricKey.decodeString(BaseMetricKey.decodeChars("")));
        EMPTY_METRICS = new MetricKey[0];
    }

    // First step of decoding an obfuscated string constant
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        // Only a single-character input gets this extra XOR; longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 'K');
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
            // The key depends on the index mod 5, so the same five keys repeat along the string.
            int key = position != 0 ? (position != 1 ? (position != 2 ? (position != 3 ? 75 : 50) : 113) : 19) : 55;
            chars[index] = (char)(ch ^ key);
            ++index;
        }
        // intern returns the canonical String, so equal constants share one instance.
        return new String(chars).intern();
    }
}
