/*
 * Adds an exit point type, target name, operation name and optional alternate name to the base
 * key. From these it builds a metric whose node carries target and operation properties on top of
 * the base tags. getChildMetrics builds a separate EXIT_CALL node with an operation segment whose
 * prefix depends on useFormat and Settings.mode. Instances can be recycled per thread: obtain
 * takes and refills a parked instance, and release resets a pooled one and parks it when the slot
 * is free. equals and hashCode add the exit point type and operation name to the base comparison.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.matchrule.MetricNodeType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ExitPointMetricKey
extends BaseMetricKey {
    private static Logger logger;
    protected TransactionExitPointType exitPointType;
    protected String targetName;
    protected String operationName;
    protected String alternateName;
    /**
     * When true, the operation property comes from String.format with two constants and the
     * operation name, not from the raw name.
     */
    protected boolean useFormat;
    /**
     * Holds at most one spare instance per thread; obtain empties the slot and release fills it.
     */
    static final ThreadLocalStore<ExitPointMetricKey> pool;
    private static final String[] strings;

    public ExitPointMetricKey(long value, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String targetName, String operationName, boolean useFormat) {
        super(value, label, counterType);
        this.exitPointType = exitPointType;
        this.targetName = targetName;
        this.operationName = operationName;
        this.useFormat = useFormat;
    }

    /**
     * The only constructor that sets alternateName; when it is non-null, buildDetailedTags reports
     * it as the target in place of targetName or the exit point type.
     */
    public ExitPointMetricKey(long value, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String targetName, String operationName, String alternateName, boolean useFormat) {
        super(value, label, counterType);
        this.exitPointType = exitPointType;
        this.targetName = targetName;
        this.operationName = operationName;
        this.alternateName = alternateName;
        this.useFormat = useFormat;
    }

    public TransactionExitPointType getExitPointType() {
        return this.exitPointType;
    }

    public String getOperationName() {
        return this.operationName;
    }

    @Override
    public MetricKey[] getChildMetrics() {
        // A fresh node is made on each call rather than from buildTags, so the child metric
        // carries none of the base properties.
        MetricNode metricNode = new MetricNode(MetricNodeType.EXIT_CALL);
        // With useFormat and mode 0 the first prefix is used and the method returns. With
        // useFormat false only the second prefix is added. With useFormat and another mode the
        // node gets both segments in turn.
        if (this.useFormat) {
            metricNode.addSegment(strings[5] + this.operationName);
            if (Settings.mode == 0) return new MetricKey[]{MetricFactory.create(metricNode.getPath() + CounterNameResolver.resolve(this.counterType), this.counterType)};
        }
        metricNode.addSegment(strings[6] + this.operationName);
        // The counter name resolved from counterType is appended directly to the node path, with
        // no separator added here.
        return new MetricKey[]{MetricFactory.create(metricNode.getPath() + CounterNameResolver.resolve(this.counterType), this.counterType)};
    }

    @Override
    public MetricKey toMetric() {
        // Same flow as the base toMetric, but the detailed tags also put the target and operation
        // into the span.
        MetricNode metricNode = this.buildDetailedTags();
        ExecutionSpan executionSpan = new ExecutionSpan(metricNode, CounterNameResolver.resolve(this.counterType));
        if (logger.isTraceEnabled()) {
            logger.trace(strings[0] + executionSpan + "");
        }
        return MetricFactory.create(executionSpan.getPath(), this.counterType);
    }

    protected MetricNode buildDetailedTags() {
        // Read once into a local, so every branch below sees the same mode value.
        int flag = Settings.mode;
        MetricNode metricNode = this.buildTags();
        // With no alternate name the target is targetName when the filter tracks this type and
        // target, else the exit point type's name; with mode 0 each case returns right after
        // adding the operation property.
        if (null == this.alternateName) {
            if (this.metricFactory.isTrackable(this.exitPointType, this.targetName)) {
                metricNode.addProperty(strings[4], this.targetName);
                if (flag == 0) {
                    metricNode.addProperty(strings[3], this.useFormat ? String.format(strings[2], strings[1], this.operationName) : this.operationName);
                    return metricNode;
                }
            }
            // Untracked targets of one exit point type all get that type's name here, so they
            // share the same target property.
            metricNode.addProperty(strings[4], EnumUtils.enumNameCopy(this.exitPointType, this.exitPointType));
            if (flag == 0) {
                metricNode.addProperty(strings[3], this.useFormat ? String.format(strings[2], strings[1], this.operationName) : this.operationName);
                return metricNode;
            }
            metricNode.addProperty(strings[4], String.valueOf(this.alternateName));
            metricNode.addProperty(strings[3], this.useFormat ? String.format(strings[2], strings[1], this.operationName) : this.operationName);
            return metricNode;
        }
        // A non-null alternate name is used as the target whatever the filter says or the mode is.
        metricNode.addProperty(strings[4], String.valueOf(this.alternateName));
        metricNode.addProperty(strings[3], this.useFormat ? String.format(strings[2], strings[1], this.operationName) : this.operationName);
        return metricNode;
    }

    @Override
    public int hashCode() {
        // Seeds with 17 and folds in the base hash, the exit point type hash and, when non-null,
        // the operation name hash, each with multiplier 37; targetName and alternateName are in
        // neither hash nor equals, so keys that differ only in target compare equal.
        int n = 17;
        n = 37 * n + super.hashCode();
        n = 37 * n + EnumUtils.enumHashCode(this.exitPointType);
        if (this.operationName != null) {
            n = 37 * n + this.operationName.hashCode();
        }
        return n;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ExitPointMetricKey)) {
            return false;
        }
        ExitPointMetricKey exitPointMetricKey = (ExitPointMetricKey)object;
        // Value, counter type and label are checked by the base class first; the operation check
        // calls equals on this key's operationName, so that field is expected to be set.
        if (super.equals(exitPointMetricKey)) {
            if (this.exitPointType != exitPointMetricKey.getExitPointType()) {
                return false;
            }
            if (!this.operationName.equals(exitPointMetricKey.getOperationName())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return super.toString() + strings[7] + this.value + strings[8] + this.getOperationName() + "";
    }

    public static ExitPointMetricKey obtain(long value, String label, BTPerformanceCounterType counterType, TransactionExitPointType exitPointType, String targetName, String operationName, boolean useFormat) {
        // Reuses this thread's parked instance if there is one and otherwise allocates a new one.
        ExitPointMetricKey exitPointMetricKey = pool.get();
        if (exitPointMetricKey == null) {
            return new ExitPointMetricKey(value, label, counterType, exitPointType, targetName, operationName, useFormat);
        }
        // The slot is emptied before refilling, so a nested obtain on the same thread builds a new
        // object instead of sharing this one.
        pool.set(null);
        // alternateName stays null because reset cleared it, and pooled stays false, so a caller
        // must call setPooled(true) for release to park the key again.
        exitPointMetricKey.value = value;
        exitPointMetricKey.label = label;
        exitPointMetricKey.counterType = counterType;
        exitPointMetricKey.exitPointType = exitPointType;
        exitPointMetricKey.targetName = targetName;
        exitPointMetricKey.operationName = operationName;
        exitPointMetricKey.useFormat = useFormat;
        return exitPointMetricKey;
    }

    @Override
    public void release() {
        // Parks the instance only if it was marked pooled and the thread's slot is empty, and
        // otherwise leaves it alone; a released key must not be used again, since a later obtain
        // on this thread may refill it.
        if (this.pooled && pool.get() == null) {
            this.reset();
            pool.set(this);
        }
    }

    @Override
    protected void reset() {
        // Clears the subclass fields after the base ones; targetName and useFormat keep their
        // values until obtain overwrites them.
        super.reset();
        this.alternateName = null;
        this.exitPointType = null;
        this.operationName = null;
    }

    static {
        // Index 0 is read by toMetric, 1 to 4 by buildDetailedTags, 5 and 6 by getChildMetrics,
        // and 7 and 8 by toString, so the order of entries matters.
        strings = new String[]{ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")), ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars(""))};
        logger = Logger.getLogger(ExitPointMetricKey.decodeString(ExitPointMetricKey.decodeChars("")));
        pool = new ThreadLocalStore<>();
    }

    // First step of decoding an obfuscated string constant
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        // Only a single-character input gets this extra XOR with 89.
        if (chars.length == 1) {
            chars[0] = (char)(chars[0] ^ 89);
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
            // The key cycles with the index mod 5, so the same five keys repeat along the string.
            int key = position != 0 ? (position != 1 ? (position != 2 ? (position != 3 ? 89 : 102) : 45) : 5) : 118;
            chars[index] = (char)(ch ^ key);
            ++index;
        }
        return new String(chars).intern();
    }
}
