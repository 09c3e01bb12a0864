/*
 * Describes one business-transaction performance counter, identified by a type and a numeric id
 * plus an optional list of component entries, and turns a measured value into a metric key.
 * createMetric builds a MetricNode from the value, the entries and the id, wraps it in an
 * ExecutionSpan named after the counter type, and asks MetricFactory for the key. Instances can be
 * reused through obtain and recycle, which share a static store that holds at most one spare
 * counter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNamespace;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.util.Recyclable;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class BTPerformanceCounter
implements Recyclable {
    private static final Logger logger;
    protected long counterId;
    protected BTPerformanceCounterType type;
    protected boolean enabled;
    protected List<ComponentEntry> entries;
    /**
     * Only a counter marked pooled is taken back by recycle; both constructors and reset leave it
     * false, so a caller must call setPooled(true) after obtain for the instance to be reused.
     */
    protected boolean pooled = false;
    /**
     * Holds at most one spare counter, because recycle stores only when the store is empty and
     * obtain empties it when it takes one.
     */
    private static ThreadLocalStore<BTPerformanceCounter> pool;
    /**
     * Filled in order when the class loads; buildParams uses entries 1 to 3 and createMetric uses
     * entry 0.
     */
    private static final String[] strings = new String[]{BTPerformanceCounter.decode(BTPerformanceCounter.charsOf("")), BTPerformanceCounter.decode(BTPerformanceCounter.charsOf("")), BTPerformanceCounter.decode(BTPerformanceCounter.charsOf("")), BTPerformanceCounter.decode(BTPerformanceCounter.charsOf(""))};

    static {
        logger = Logger.getLogger(BTPerformanceCounter.decode(BTPerformanceCounter.charsOf("")));
        pool = new ThreadLocalStore();
    }

    public BTPerformanceCounter(long counterId, BTPerformanceCounterType type) {
        this.counterId = counterId;
        this.type = type;
    }

    public BTPerformanceCounter(long counterId, BTPerformanceCounterType type, List<ComponentEntry> entries) {
        this(counterId, type);
        this.entries = entries;
    }

    public long getCounterId() {
        return this.counterId;
    }

    public BTPerformanceCounterType getType() {
        return this.type;
    }

    public List<ComponentEntry> getEntries() {
        return this.entries;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Only the type feeds the hash, so counters that differ just by id share a bucket; this stays
     * consistent with equals, which also compares the id.
     */
    public int hashCode() {
        int result = 37 * 17;
        result += EnumUtils.enumHashCode(this.type);
        return result;
    }

    /**
     * The type is compared by identity and the id by value; entries and flags are ignored, so two
     * counters with the same type and id but different entry lists are equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof BTPerformanceCounter)) {
            return false;
        }
        BTPerformanceCounter pc = (BTPerformanceCounter)o;
        if (this.type != pc.type) {
            return false;
        }
        if (this.counterId != pc.counterId) {
            return false;
        }
        return true;
    }

    public String toString() {
        return EnumUtils.enumNameCopy(this.type, this.type);
    }

    /**
     * Parts are added in a fixed order: one segment, the value, the entries through
     * ComponentEntry.appendTo, then possibly the id. Example: with null or empty entries, last
     * stays false and the id is appended; when the final entry reports isTerminal, the id is left
     * out.
     */
    protected MetricNode buildParams(long value) {
        MetricNode mn = new MetricNode(MetricNamespace.DEFAULT);
        mn.addSegment(strings[2]);
        mn.addProperty(strings[1], String.valueOf(value));
        boolean last = false;
        if (this.entries != null) {
            ComponentEntry.appendTo(mn, this.entries);
            if (!this.entries.isEmpty()) {
                last = this.entries.get(this.entries.size() - 1).isTerminal();
            }
        }
        // The counter id is only added when the last entry does not already end the path.
        if (!last) {
            mn.addProperty(strings[3], String.valueOf(this.counterId));
        }
        return mn;
    }

    /**
     * The trace message is built only when tracing is on, so the span's string form is not
     * computed in normal runs; the key itself comes from the span's metric name and the counter
     * type.
     */
    public MetricKey createMetric(long value) {
        ExecutionSpan request = this.createRequest(this.buildParams(value));
        if (logger.isTraceEnabled()) {
            logger.trace((Object)(strings[0] + request + ""));
        }
        return MetricFactory.createMetric(request.getMetricName(), this.type);
    }

    /**
     * Subclasses can override this to build a different span; the span's name comes from
     * CounterNameResolver for the current type.
     */
    protected ExecutionSpan createRequest(MetricNode params) {
        return new ExecutionSpan(params, CounterNameResolver.resolve(this.type));
    }

    public MetricAggregatorType getAggregatorType() {
        return MetricFactory.aggregatorTypeFor(this.type);
    }

    /**
     * On a miss a new counter is constructed; on a hit the spare is removed from the store before
     * its fields are overwritten, so the same instance is not handed out twice. A reused counter
     * keeps the state reset gave it, with pooled and enabled both false.
     */
    public static BTPerformanceCounter obtain(long counterId, BTPerformanceCounterType type, List<ComponentEntry> entries) {
        BTPerformanceCounter btPerformanceCounter = (BTPerformanceCounter)pool.get();
        if (btPerformanceCounter == null) {
            return new BTPerformanceCounter(counterId, type, entries);
        }
        pool.set(null);
        btPerformanceCounter.counterId = counterId;
        btPerformanceCounter.type = type;
        btPerformanceCounter.entries = entries;
        return btPerformanceCounter;
    }

    public static BTPerformanceCounter obtain(long counterId, BTPerformanceCounterType type) {
        return BTPerformanceCounter.obtain(counterId, type, null);
    }

    /**
     * A counter not marked pooled, or one that arrives while the store already holds a spare, is
     * simply not kept.
     */
    public void recycle() {
        if (this.pooled && pool.get() == null) {
            this.reset();
            pool.set(this);
        }
    }

    /**
     * Clears every field to a neutral value (id -1, null type and entries), so a stored spare
     * holds no reference to the previous caller's entry list.
     */
    protected void reset() {
        this.entries = null;
        this.pooled = false;
        this.enabled = false;
        this.counterId = -1;
        this.type = null;
    }

    public void setPooled(boolean pooled) {
        this.pooled = pooled;
    }

    public boolean isPooled() {
        return this.pooled;
    }

    // Reverses the XOR obfuscation of a string literal, using a repeating five-value key.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0: {
                    key = 1;
                    break;
                }
                case 1: {
                    key = 38;
                    break;
                }
                case 2: {
                    key = 47;
                    break;
                }
                case 3: {
                    key = 105;
                    break;
                }
                default: {
                    key = 123;
                }
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        // The result is interned, so equal strings share one instance.
        return new String(chars).intern();
    }

    // Single-character literals get an extra XOR before decoding.
    private static char[] charsOf(String str) {
        char[] result = str.toCharArray();
        if (result.length == 1) {
            result[0] ^= 0x7b;
        }
        return result;
    }
}
