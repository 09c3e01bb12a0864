/*
 * Records what error reporting needs from a Throwable when it is seen: class and simple names, the
 * toString summary, the message, a depth-limited stack trace and a snapshot of each cause built
 * the same way. The depth limit is read once from StackTraceFormatter and passed down, so the
 * whole cause chain uses one value. StackTraceFormatter walks these snapshots through getCause and
 * getStackTrace when it writes a trace, and equals and hashCode compare snapshots by content.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.util.collections.CollectionUtil;
import com.fenvetra.ee.util.reflect.ClassInfoUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

public class ThrowableSnapshot {

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    private final String className;
    private final ThrowableSnapshot cause;
    private final StackTraceElement[] stackTrace;
    private final String summary;
    private final String message;
    private final String simpleName;
    private static final String messagePrefix = decode(toChars(""));

    public ThrowableSnapshot(Throwable throwable) {
        // Reads the current frame limit once; a later setMaxDepth call does not change snapshots
        // already built.
        this(throwable, StackTraceFormatter.getInstance().getMaxDepth());
    }

    private ThrowableSnapshot(Throwable throwable, int maxDepth) {
        // Set first because captureStackTrace puts the class name in its error message.
        className = ClassInfoUtil.getClassName(throwable.getClass());
        simpleName = ClassInfoUtil.getSimpleName(throwable.getClass());
        Throwable nestedThrowable = throwable.getCause();
        // The cause chain is snapshotted recursively before this level's trace is captured, so
        // recursion depth equals the length of the chain.
        cause = nestedThrowable == null? null : new ThrowableSnapshot(nestedThrowable, maxDepth);
        stackTrace = captureStackTrace(throwable, maxDepth);
        summary = throwable.toString();
        message = throwable.getMessage();
    }

    public String getClassName() {
        return className;
    }

    public ThrowableSnapshot getCause() {
        return cause;
    }

    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public String getMessage() {
        return message;
    }

    public String getSimpleName() {
        return simpleName;
    }

    @Override
    public String toString() {
        return summary;
    }

    /**
     * If capture throws an Exception, the failure is logged with the class name and an empty trace
     * is returned instead of propagating the error.
     */
    private StackTraceElement[] captureStackTrace(Throwable throwable, int maxDepth) {
        try {
            return StackTraceCapture.capture(throwable, maxDepth);
        } catch (Exception e) {
            log.error(messagePrefix + className);
        }
        return new StackTraceElement[0];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThrowableSnapshot that = (ThrowableSnapshot)o;
        if (cause != null ? !cause.equals(that.cause) : that.cause != null) return false;
        if (!className.equals(that.className)) return false;
        if (!summary.equals(that.summary)) return false;
        if (!CollectionUtil.arraysEqual(stackTrace, that.stackTrace)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields that equals compares, so equal snapshots hash alike.
        int result = className.hashCode();
        result = 31 * result + (cause != null ? cause.hashCode() : 0);
        result = 31 * result + CollectionUtil.arrayHashCode(stackTrace);
        result = 31 * result + summary.hashCode();
        return result;
    }

    private static char[] toChars(String s) {
        // One-character inputs get an extra XOR with 0x30 before decode; longer strings pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x30; // single-character strings get an extra mask
        }
        return chars;
    }

    /**
     * Rewrites the given array in place with five keys cycled by index modulo 5 and returns the
     * interned string.
     */
    private static String decode(char[] chars) {
        char[] chars_ = chars;
        for (int i = 0, len = chars_.length; i < len; ++i) {
            char c = chars_[i];
            switch (i % 5) {
                case 0:
                    c ^= 0x2b;
                    break;
                case 1:
                    c ^= 0x24;
                    break;
                case 2:
                    c ^= 0x15;
                    break;
                case 3:
                    c ^= 0x3e;
                    break;
                case 4:
                    c ^= 0x30;
                    break;
            }
            chars_[i] = c;
        }

        return new String(chars_).intern();
    }
}
