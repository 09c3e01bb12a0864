/*
 * Holds one sampled call stack with its capture time, an optional exit call, and blocked, waited
 * and CPU times, plus a map of counters keyed by pairs of strings. Samplers can fold repeated
 * samples together: tryMerge requires isEquivalent (same frames, same blocking state and same
 * lock), while tryAbsorb needs only equal frames, and both sum timings and counters through
 * absorb. addCount, addParameter, setLoopCount and getLoopCount all read and write that one
 * counter map. Subclasses supply lock details by overriding getLockName, getLockOwner and
 * isBlocked.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.javaspecific.JavaConstants;
import com.fenvetra.ee.util.spi.BlockTimeSample;
import com.fenvetra.ee.util.spi.Sample;
import com.fenvetra.ee.util.string.StringUtils;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CallStackSample implements Sample, BlockTimeSample {
    /**
     * Decoded once when the class loads; entries 1, 0 and 2 are the text pieces that dump prints
     * around the times and each frame.
     */
    private static final String[] ENCODED_STRINGS = new String[] {
            decodeString(""),
            decodeString(""),
            decodeString("")
    };

    private final long timestamp;
    /**
     * The caller's array is stored as given; sharesFrames compares its contents and dump walks it
     * from index 0.
     */
    private final StackTraceElement[] frames;
    /**
     * Both views are built once in the constructor: reversedFrames wraps the frames array, and
     * stackFrames is built from that reversed view.
     */
    private final ReversedArray<StackTraceElement> reversedFrames;
    private final StackFrames stackFrames;

    private SnapshotExitCall exitCall;

    public static final long UNSET_VALUE = JavaConstants.UNSET_LONG;
    public static final long DEFAULT_TRIGGER_OFFSET = 0L;
    /**
     * UNSET_VALUE means no CPU capture was given, as with the two shorter constructors;
     * hasCpuCapture tests for it.
     */
    private final long cpuCapture;
    
    /**
     * Created lazily on the first write, so every reader treats null as an empty map and answers 0
     * or false.
     */
    private Map<String, Integer> pendingCounts;

    private long blockedTime;
    private long waitedTime;
    private long cpuTime;
    /**
     * Starts unset; absorb copies the other sample's id only while this one is still unset, so the
     * first id seen wins.
     */
    private long serviceEndPointId = UNSET_VALUE;

    public CallStackSample(long timestamp, StackTraceElement[] frames) {
        this(timestamp, frames, null, UNSET_VALUE);
    }

    public CallStackSample(long timestamp, StackTraceElement[] frames, SnapshotExitCall se3EntryPointInfo) {
        this(timestamp, frames, se3EntryPointInfo, UNSET_VALUE);
    }

    public CallStackSample(long timestamp, StackTraceElement[] frames, SnapshotExitCall se3EntryPointInfo, long cpuCapture) {
        this.timestamp = timestamp;
        this.frames = frames;
        this.exitCall = se3EntryPointInfo;
        this.reversedFrames = new ReversedArray<StackTraceElement>(frames);
        this.stackFrames = new StackFrames(this.reversedFrames);
        this.cpuCapture = cpuCapture;
    }

    // XOR decoding of the string constants with a repeating five-value key
    private static String decodeString(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, so positions 0, 5
        // and 10 share one key; applying the same XOR twice gives back the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0, total = chars.length; i < total; i++) {
            chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 94 :
                            (i % 5 == 1 ? 19 :
                             (i % 5 == 2 ? 83 :
                              (i % 5 == 3 ? 120 :
                               34)))));
        }
        // Interning returns the canonical String instance for equal text.
        return new String(chars).intern();
    }


    public long getTimestamp() {
        return timestamp;
    }

    public SnapshotExitCall getExitCall() {
        return exitCall;
    }

    public void setExitCall(SnapshotExitCall exitCall) {
        this.exitCall = exitCall;
    }

    public ReversedArray<StackTraceElement> getReversedFrames() {
        return reversedFrames;
    }

    /**
     * Adds count to the total kept for the pair, e.g. addCount(g, m, 2) then addCount(g, m, 3)
     * leaves 5; the very first call on a sample creates the map and stores count as given.
     */
    public void addCount(String requestGUID, String methodCallId, int count) {
        Integer c;
        String key = requestGUID + "" + methodCallId;
        if (pendingCounts == null) {
            pendingCounts = new HashMap<String, Integer>();
            
            if (AbstractCallStackSampler.shuttingDown && (c = pendingCounts.get(key)) != null) {
                count += c.intValue();
            }
        } else if ((c = pendingCounts.get(key)) != null) {
            count += c.intValue();
        }
        pendingCounts.put(key, new Integer(count));
    }

    /**
     * Returns the stored total and deletes it, so a second call for the same pair returns 0; a
     * pair never added also gives 0.
     */
    public int removeCount(String requestGUID, String exitCallIdentifier) {
        Integer count;
        if (pendingCounts == null) {
            return 0;
        }

        String key = requestGUID + "" + exitCallIdentifier;
        if ((count = pendingCounts.remove(key)) != null) {
            return count.intValue();
        } else {
            return 0;
        }
    }

    public boolean hasCount(String requestGUID, String exitCallIdentifier) {
        if (pendingCounts == null) {
            return false;
        }

        String key = requestGUID + "" + exitCallIdentifier;
        return pendingCounts.containsKey(key);
    }

    public void addParameter(String name, String value, int count) {
        addCount(name, value, count);
    }

    public boolean hasParameter(String name, String value) {
        return hasCount(name, value);
    }

    /**
     * Reads the same map that addCount fills, with the key built from the two arguments the same
     * way, and gives 0 when nothing is stored.
     */
    public int getLoopCount(String className, String methodName) {
        if (pendingCounts == null) {
            return 0;
        }
        Integer count = pendingCounts.get(className + "" + methodName);
        return count != null ? count.intValue() : 0;
    }

    /**
     * Overwrites the entry rather than adding to it, unlike addCount.
     */
    public void setLoopCount(String className, String methodName, int count) {
        if (pendingCounts == null) {
            pendingCounts = new HashMap<String, Integer>();
        }
        pendingCounts.put(className + "" + methodName, Integer.valueOf(count));
    }

    public boolean isLooping(String className, String methodName) {
        // A count of 1 is not looping; only 2 or more is.
        return getLoopCount(className, methodName) > 1;
    }

    public boolean hasServiceEndPointId() {
        return serviceEndPointId != UNSET_VALUE;
    }

    public long getServiceEndPointId() {
        return serviceEndPointId;
    }

    public StackFrames getFrames() {
        return stackFrames;
    }

    /**
     * Narrows the long total to int, so totals past Integer.MAX_VALUE lose their high bits;
     * getBlockedTime returns the full value.
     */
    public int getBlockTime() {
        return (int) blockedTime;
    }

    public int getWaitTime() {
        return (int) waitedTime;
    }

    public void setTimings(long blockedTime, long waitedTime, long cpuTime) {
        setTimes(blockedTime, waitedTime, cpuTime);
    }

    /**
     * A sample with no frames counts as discarded.
     */
    public boolean isDiscarded() {
        return isEmpty();
    }

    /**
     * Example: two samples with equal frames where only one is blocked fail isEquivalent and stay
     * separate, while tryAbsorb would join them.
     */
    public boolean tryMerge(CallStackSample other) {
        if (other == null || !isEquivalent(other)) {
            return false;
        }
        absorb(other);
        return true;
    }

    public boolean tryAbsorb(CallStackSample other) {
        if (other == null || !sharesFrames(other)) {
            return false;
        }
        absorb(other);
        return true;
    }

    /**
     * Sums the three timings and adds counters key by key, e.g. this {k=2} absorbing {k=3, j=1}
     * becomes {k=5, j=1}; the other sample's timestamp, exit call and CPU capture are not taken
     * over.
     */
    private void absorb(CallStackSample other) {
        blockedTime += other.blockedTime;
        waitedTime += other.waitedTime;
        cpuTime += other.cpuTime;
        if (other.pendingCounts != null) {
            for (Map.Entry<String, Integer> entry : other.pendingCounts.entrySet()) {
                if (pendingCounts == null) {
                    pendingCounts = new HashMap<String, Integer>();
                }
                Integer count = pendingCounts.get(entry.getKey());
                pendingCounts.put(entry.getKey(), Integer.valueOf(entry.getValue().intValue() + (count != null ? count.intValue() : 0)));
            }
        }
        if (!hasServiceEndPointId()) {
            serviceEndPointId = other.serviceEndPointId;
        }
    }

    public long getWaitedTime() {
        return waitedTime;
    }

    public long getBlockedTime() {
        return blockedTime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setTimes(long blockedTime, long waitedTime, long cpuTime) {
        this.blockedTime = blockedTime;
        this.waitedTime = waitedTime;
        this.cpuTime = cpuTime;
    }

    /**
     * In the base class isBlocked is false for both samples, so equal frames alone decide; blocked
     * pairs must also agree on lock name by StringUtils.equalsNullSafe and on owner by
     * StringUtils.matches.
     */
    public boolean isEquivalent(CallStackSample other) {
        if (!this.sharesFrames(other)) {
            return false;
        } else {
            boolean isBlocked = this.isBlocked();
            boolean otherIsBlocked = other.isBlocked();
            if (otherIsBlocked != isBlocked) {
                return false;
            } else if (!otherIsBlocked) {
                // both not blocked and frames are equal
                return true;
            } else {
                return (StringUtils.equalsNullSafe(this.getLockName(), other.getLockName())
                        && StringUtils.matches(this.getLockOwner(), other.getLockOwner()));
            }
        }
    }

    public boolean sharesFrames(CallStackSample other) {
        return CollectionUtil.arraysEqual(this.frames, other.frames);
    }

    /**
     * Base samples carry no lock data; ThreadCallStackSample overrides these three methods.
     */
    public String getLockName() {
        return null;
    }

    public String getLockOwner() {
        return null;
    }

    public boolean isBlocked() {
        return false;
    }

    /**
     * Prints a header with blocked and waited time, then one line per frame with its index from
     * the top and from the bottom, e.g. with 3 frames the first line shows 0 and 2; while
     * AbstractCallStackSampler.shuttingDown is set only the first frame is printed.
     */
    public void dump(PrintWriter writer) {
        boolean _cs = AbstractCallStackSampler.shuttingDown;
        writer.println(ENCODED_STRINGS[1] + blockedTime + ENCODED_STRINGS[0] + waitedTime + "");
        for (int i = 0, total = frames.length; i < total; ++i) {
            StackTraceElement element = frames[i];
            writer.println(ENCODED_STRINGS[2] + i + "" + (frames.length - i - 1)
                    + "" + element.getClassName() + "" + element.getMethodName() + "" +
                    element.getLineNumber());
            if (_cs) {
                break;
            }
        }
    }

    public boolean isEmpty() {
        return frames.length == 0;
    }

    public long getCpuCapture() {
        return this.cpuCapture;
    }

    /**
     * True only when the constructor taking cpuCapture was given a value other than UNSET_VALUE.
     */
    public boolean hasCpuCapture() {
        return this.cpuCapture != UNSET_VALUE; 
    }
}
