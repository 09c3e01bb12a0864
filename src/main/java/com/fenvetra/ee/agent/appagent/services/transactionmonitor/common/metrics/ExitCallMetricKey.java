/*
 * Describes one exit-call performance counter and turns it into a metric whose tags carry a
 * service name and a call key. Keys come from the constructors or from the static obtain methods,
 * which reuse this thread's spare instance when there is one and overwrite its fields. recycle
 * puts a key back into that per-thread slot after reset clears it. createMetric chooses the
 * service-name tag through an exit-point filter and the shared Settings.detailMode. hashCode,
 * equals and toString fold these fields into the inherited counter identity so keys can be found
 * in hash-based collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.matchrule.ExecutionSpan;
import com.fenvetra.matchrule.MetricNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ComponentEntry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CustomExitPointFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointFilter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricKey;
import com.fenvetra.ee.agent.util.ThreadLocalStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.collections.ObjectEquality;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.List;

public class ExitCallMetricKey extends BTPerformanceCounter {

    /**
     * The logger name comes from the same position-keyed decoding used for lookupStrings.
     */
    private static final Logger log = Logger.getLogger(decode(charsOf("")));

    /**
     * These fields are non-final so obtain can rewrite them when it reuses a pooled instance;
     * reset clears exitPointType, callKey and exitCallInfo.
     */
    protected TransactionExitPointType exitPointType;
    protected String serviceName;
    protected String callKey;
    protected ExitCallInfo exitCallInfo;
    protected boolean reportable;

    /**
     * createMetric uses this filter to decide whether the configured service name is kept; it is
     * final, so a pooled instance keeps the filter it was built with.
     */
    private final ExitPointFilter exitMatcher;

    /**
     * This is the only constructor that takes the filter from the caller; the other two use the
     * CustomExitPointFilter singleton.
     */
    public ExitCallMetricKey(long counterId,
                             BTPerformanceCounterType type,
                             List<ComponentEntry> entries,
                             TransactionExitPointType exitPointType,
                             String serviceName,
                             String callKey,
                             boolean reportable,
                             ExitPointFilter exitPointFilter) {
        super(counterId, type, entries);
        this.exitPointType = exitPointType;
        this.serviceName = serviceName;
        this.callKey = callKey;
        this.reportable = reportable;
        this.exitMatcher = exitPointFilter;
    }

    /**
     * callKey stays null here, so isEnabled reports true and hashCode adds only exitCallInfo to
     * the inherited hash.
     */
    public ExitCallMetricKey(long counterId, BTPerformanceCounterType type, List<ComponentEntry> entries,
                             TransactionExitPointType exitPointType, String serviceName, ExitCallInfo exitCallInfo, boolean reportable) {
        super(counterId, type, entries);
        this.exitPointType = exitPointType;
        this.serviceName = serviceName;
        this.exitCallInfo = exitCallInfo;
        this.reportable = reportable;
        this.exitMatcher = CustomExitPointFilter.getInstance();
    }

    public ExitCallMetricKey(long counterId,
                             BTPerformanceCounterType type,
                             List<ComponentEntry> entries,
                             TransactionExitPointType exitPointType,
                             String serviceName,
                             String callKey,
                             boolean reportable)
    {
        super(counterId, type, entries);
        this.exitPointType = exitPointType;
        this.serviceName = serviceName;
        this.callKey = callKey;
        this.reportable = reportable;
        this.exitMatcher = CustomExitPointFilter.getInstance();
    }

    public TransactionExitPointType getExitPointType() {
        return this.exitPointType;
    }

    public String getCallKey() {
        return this.callKey;
    }

    @Override
    public boolean isEnabled() {
        // A key is enabled exactly when it has no call key, as with keys built from an
        // ExitCallInfo.
        return callKey == null;
    }

    public ExitCallInfo getExitCallInfo() {
        return this.exitCallInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    @Override
    public MetricKey createMetric(long expectedCounterId) {
        MetricNode tags = buildParams(expectedCounterId);

        String serviceName;
        // The configured service name is used only when the filter accepts it for this exit type
        // and Settings.detailMode is zero; in every other case the tag takes a name copied from
        // the exitPointType enum.
        if (exitMatcher.isTrackable(exitPointType, this.serviceName))
        {
            serviceName = this.serviceName;
            if (Settings.detailMode != 0)
                serviceName = EnumUtils.enumNameCopy(exitPointType, exitPointType);
        }
        else
            serviceName = EnumUtils.enumNameCopy(exitPointType, exitPointType);
        tags.add(lookupStrings[6], serviceName);
        // When reportable, the call-key tag is built by String.format with lookupStrings[5] as the
        // pattern and lookupStrings[3] and callKey as arguments; otherwise callKey is used
        // unchanged, even if it is null.
        tags.add(lookupStrings[4], reportable ? String.format(lookupStrings[5],lookupStrings[3],callKey) : callKey);
        // The span pairs the tags with the counter name resolved from the counter type, and
        // MetricFactory receives the built span together with that type.
        ExecutionSpan execSpan =
                new ExecutionSpan(tags, CounterNameResolver.resolve(type));
        // Checking the trace level first avoids building the span's string form when tracing is
        // off.
        if (log.isTraceEnabled()) {
            log.trace(lookupStrings[2] + execSpan + "");
        }

        return MetricFactory.create(execSpan.build(), type);
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result = 37 * result + fieldHash, so an inherited hash of 1
        // and a callKey hash of 2 give 39 before the exit type is mixed in.
        int result = super.hashCode();
        // With a call key, callKey, the exit type and the service name count, and exitCallInfo
        // counts only when detailMode is nonzero; without a call key, only exitCallInfo is added.
        if (callKey != null) {
            result = 37 * result;
            result += callKey.hashCode();
            result = 37 * result + EnumUtils.enumHashCode(exitPointType);
            if (null != serviceName)
            {
                result = 37 * result + serviceName.hashCode();
                if (Settings.detailMode != 0)
                {
                    if (this.exitCallInfo != null) result = 37 * result + this.exitCallInfo.hashCode();
                }
            }
        } else if (this.exitCallInfo != null){
            result = 37 * result + this.exitCallInfo.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        // The checks run in order: inherited identity, exit type by reference, service name and
        // call key with null-tolerant equality, then exitCallInfo; the first mismatch ends the
        // chain.
        if (!(o instanceof ExitCallMetricKey)) {
            result = false;
        } else {
            ExitCallMetricKey other = (ExitCallMetricKey) o;
            result = super.equals(other);
            if (result) {
                result = this.exitPointType == other.getExitPointType();
                if (result) {
                    result = ObjectEquality.equalOrNull(this.serviceName, other.serviceName);
                    if (result) {
                        result = ObjectEquality.equalOrNull(this.callKey, other.getCallKey());
                        if (result) {
                            result = sameExitCallInfo(this.exitCallInfo, other.getExitCallInfo());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Two null infos match; otherwise the first must be non-null and equal to the second, so a
     * null first info against a non-null second one is false.
     */
    private static boolean sameExitCallInfo(ExitCallInfo firstExitCallInfo, ExitCallInfo secondExitCallInfo) {
        boolean result;
        if (ObjectEquality.bothNull(firstExitCallInfo, secondExitCallInfo)) {
            result = true;
        } else {
            result = firstExitCallInfo != null && firstExitCallInfo.equals(secondExitCallInfo);
        }
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + lookupStrings[1] + callKey + lookupStrings[0] + exitPointType + "";
    }

    /**
     * Holds at most one spare key per thread; recycle fills the slot and obtain empties it.
     */
    private static ThreadLocalStore<ExitCallMetricKey> pool2 = new ThreadLocalStore<ExitCallMetricKey>();

    /**
     * Returns the pooled metric key of this thread if there is one, otherwise a new one.
     */
    public static ExitCallMetricKey obtain(long counterId,
                                           BTPerformanceCounterType type,
                                           List<ComponentEntry> entries,
                                           TransactionExitPointType exitPointType,
                                           String subCallKey,
                                           boolean reportable)
    {
        // If no key is pooled, a new one is built with a null service name through the constructor
        // that uses the singleton filter.
        ExitCallMetricKey metric = pool2.get();
        if (metric == null) {
            return new ExitCallMetricKey(counterId, type, entries, exitPointType, null, subCallKey, reportable);
        } else {
            // The slot is cleared before the pooled key is returned, so a second obtain on this
            // thread cannot hand out the same instance.
            pool2.set(null);
            // The counter fields, exit type, call key and reportable flag are overwritten and
            // exitCallInfo is set to null.
            metric.counterId = counterId;
            metric.type = type;
            metric.entries = entries;
            metric.exitPointType = exitPointType;
            metric.callKey = subCallKey;
            metric.exitCallInfo = null;
            metric.reportable = reportable;
            return metric;
        }
    }

    public static ExitCallMetricKey obtain(long counterId,
                                           BTPerformanceCounterType type,
                                           List<ComponentEntry> entries,
                                           TransactionExitPointType exitPointType,
                                           ExitCallInfo exitCallInfo,
                                           boolean reportable)
    {
        // Calls the string overload with a null call key, so the result is enabled, and then
        // attaches the ExitCallInfo.
        ExitCallMetricKey metric = obtain(counterId, type, entries, exitPointType, (String) null, reportable);
        metric.exitCallInfo = exitCallInfo;
        return metric;
    }

    @Override
    public void recycle()
    {
        // Only keys whose inherited pooled flag is set are kept; if this thread's slot is already
        // taken, the key is simply dropped.
        if (pooled)
        {
            if (pool2.get() == null)
            {
                // reset runs before the key is stored so the spare key holds no references to the
                // previous exit call.
                reset();
                pool2.set(this);
            }
            else
            {
                // we already have one - forget this unused instance
            }
        }
    }

    @Override
    protected void reset()
    {
        super.reset();
        this.exitPointType = null;
        this.callKey = null;
        this.exitCallInfo = null;
    }

    public boolean getReportable()
    {
        return reportable;
    }

    /**
     * These are the tag keys, the format pattern and its argument, the trace prefix and the
     * toString separators, decoded once at class load through charsOf and decode.
     */
    private static final String[] lookupStrings = {
            decode(charsOf("")),
            decode(charsOf("")),
            decode(charsOf("")),
            decode(charsOf("")),
            decode(charsOf("")),
            decode(charsOf("")),
            decode(charsOf(""))
    };

    /**
     * A one-character input has that character XORed with 0x60 first; longer and empty inputs pass
     * through as their plain char array.
     */
    private static char[] charsOf(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 0x60;
        return chars;
    }

    /**
     * Each character is XORed in place with one of five constants chosen by its position modulo 5,
     * and the result is interned so equal strings share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 17;
                    break;
                case 1:
                    chars[i] ^= 108;
                    break;
                case 2:
                    chars[i] ^= 101;
                    break;
                case 3:
                    chars[i] ^= 67;
                    break;
                default:
                    chars[i] ^= 96;
            }
        }
        return new String(chars).intern();
    }

}
