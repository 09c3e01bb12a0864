/*
 * Renders exceptions as text, either as a chain of a throwable's toString and its causes or as a
 * full trace built from ThrowableSnapshot objects. The trace path writes the snapshot's class
 * name, message and frames, then recurses through the cause chain; for each cause it prints only
 * the frames not shared with the trace that encloses it, followed by a count of the shared ones.
 * One shared instance holds a volatile frame limit that setMaxDepth changes for all callers, and
 * both frame loops stop once that limit is passed. ThrowableSnapshot reads the same limit when it
 * captures traces.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.util.org.apache.log4j.Logger;

public class StackTraceFormatter {

    private static final Logger log = Logger.getLogger(decode(toChars("")));

    public static final char NEWLINE = '\n';
    private static final int DEFAULT_MAX_DEPTH = 200;
    /**
     * Read by every frame loop and by new snapshots; volatile so that a change made by setMaxDepth
     * is seen across threads without locking.
     */
    private volatile int maxDepth = DEFAULT_MAX_DEPTH;

    /**
     * The only instance, since the constructor is private.
     */
    private static final StackTraceFormatter INSTANCE = new StackTraceFormatter();

    private final static String[] strings = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
    };

    private StackTraceFormatter() {
    }

    public static StackTraceFormatter getInstance() {
        return INSTANCE;
    }

    public void setMaxDepth(int depth) {
        // Values below the default are raised to it: setMaxDepth(50) stores 200, while
        // setMaxDepth(500) stores 500.
        maxDepth = depth < DEFAULT_MAX_DEPTH? DEFAULT_MAX_DEPTH : depth;
        StringBuilder str = new StringBuilder();
        str.append(strings[10]);
        str.append(maxDepth);
        // When the requested value was raised, the log line also reports the requested value and
        // the default.
        if (depth < DEFAULT_MAX_DEPTH) {
            str.append(strings[9]).append(strings[12]).append(strings[11]);
            str.append(depth).append(strings[8]).append(DEFAULT_MAX_DEPTH).append(strings[13]);
        }
        log.info(str.toString());
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public StringBuilder formatThrowable(Throwable throwable) {
        // This local StringBuilder shadows the static logger of the same name within this method.
        StringBuilder log = new StringBuilder();
        log.append(throwable);
        // Each cause is appended after a separator, recursing until getCause returns null; a
        // throwable with no cause yields only its own toString.
        appendCauseChain(throwable.getCause(), log);
        return log;
    }

    private void appendCauseChain(Throwable cause, StringBuilder log) {
        if (cause != null) {
            log.append(strings[4]);
            log.append(cause);
            appendCauseChain(cause.getCause(), log);
        }
    }

    public void appendThrowable(StringBuilder log,
                                ThrowableSnapshot currentSnapshot,
                                StackTraceElement[] calleeStackTrace,
                                boolean localMethodOnly) {
        // With localMethodOnly only the first two frames are printed; the clamp below handles
        // traces shorter than that.
        int safeIndexLimit = localMethodOnly ? 2 : calleeStackTrace.length;

        log.append(currentSnapshot.getClassName()).append(NEWLINE);

        // Any Throwable raised while appending the message is replaced by fixed text, so the
        // frames are still written.
        try {
            log.append(currentSnapshot.getMessage()).append(NEWLINE);
        } catch (Throwable t) {
            log.append(strings[3]);
        }

        if (calleeStackTrace.length < safeIndexLimit) {
            safeIndexLimit = calleeStackTrace.length;
        }

        int execCount = 0;
        for (int i = 0; i < safeIndexLimit; i++) {
            StackTraceElement stackTraceElement = calleeStackTrace[i];
            log.append('\t').append(strings[2]);
            appendFrame(stackTraceElement, log);

            // The frame is appended before the post-increment check, so with maxDepth 200 and 300
            // frames the loop writes 201 frames, then a truncation line carrying 299
            // (safeIndexLimit - 1), and stops.
            if (execCount++ >= maxDepth) {
                appendTruncated(log, safeIndexLimit - 1);
                break;
            }
        }

        ThrowableSnapshot causeThrowableSnapshot = currentSnapshot.getCause();

        if (causeThrowableSnapshot != null) {
            // Passes the clamped limit, so in local mode every cause level is held to the same
            // frame limit.
            appendCauseDiff(log, calleeStackTrace, causeThrowableSnapshot, safeIndexLimit, localMethodOnly);
        }
    }

    /**
     * Prints one cause level against the trace of the level that encloses it, then recurses with
     * its own trace as the new parent, so each level is compared only with its direct parent.
     */
    private void appendCauseDiff(StringBuilder log,
                                 StackTraceElement[] parentStackTrace,
                                 ThrowableSnapshot currentSnapshot,
                                 int safeIndexLimit,
                                 boolean localMethodOnly) {
        StackTraceElement[] stackTrace = currentSnapshot.getStackTrace();

        // skip the frames shared with the enclosing trace
        int cursor1 = stackTrace.length - 1;
        int cursor2 = parentStackTrace.length - 1;
        // Walks both traces backwards from the outermost frame while frames are equal; a 5-frame
        // cause whose last 3 frames match the parent leaves cursor1 at 1 and diffCount at 3, so
        // frames 0 and 1 are printed and then a line carrying 3.
        while (cursor1 >= 0 && cursor2 >= 0 && stackTrace[cursor1].equals(parentStackTrace[cursor2])) {
            cursor1--;
            cursor2--;
        }

        int diffCount = stackTrace.length - 1 - cursor1;

        log.append(strings[5]).append(currentSnapshot).append(NEWLINE);

        // In local mode the printed range is cut to end at index safeIndexLimit - 1, but only when
        // cursor1 exceeds the limit.
        if (localMethodOnly && cursor1 > safeIndexLimit) {
            cursor1 = safeIndexLimit - 1;
        }

        int execCount = 0;
        for (int i = 0; i <= cursor1; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            log.append('\t').append(strings[2]);
            appendFrame(stackTraceElement, log);

            // Same check as the main loop: one frame past maxDepth is written before the
            // truncation line, which carries cursor1 - 1.
            if (execCount++ >= maxDepth) {
                appendTruncated(log, cursor1 - 1);
                break;
            }
        }

        // Nothing about shared frames is written when the cause shares none with its parent.
        if (diffCount != 0) {
            log.append(strings[7]).append(diffCount).append(strings[6]).append(NEWLINE);
        }

        ThrowableSnapshot causeThrowableSnapshot = currentSnapshot.getCause();
        if (causeThrowableSnapshot != null) {
            appendCauseDiff(log, stackTrace, causeThrowableSnapshot, safeIndexLimit, localMethodOnly);
        }
    }

    private void appendTruncated(StringBuilder log, int left) {
        // Writes the given count and the current maxDepth on one line.
        log.append(left).append(strings[16]).append(strings[15]).append(maxDepth).append(strings[14]).append(NEWLINE);
    }

    /**
     * Writes class.method, then a location chosen by case: a native method, a file with a
     * non-negative line number, a file alone, or fixed text when neither is known; each frame ends
     * with NEWLINE.
     */
    private StringBuilder appendFrame(StackTraceElement frame, StringBuilder e) {
        final String fileName = frame.getFileName();
        final int lineNumber = frame.getLineNumber();
        e.append(frame.getClassName())
                .append('.')
                .append(frame.getMethodName())
                .append(frame.isNativeMethod() ? strings[1] : (fileName != null && lineNumber >= 0
                        ? "" + fileName + "" + lineNumber + ""
                        : (fileName != null ?  "" + fileName + "" : strings[0])))
                .append(NEWLINE);
        return e;
    }

    /**
     * One-character inputs get an extra XOR with 0x32 before decode, so their single character is
     * masked twice; longer strings pass through unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32; // single-character strings get an extra mask
        }
        return chars;
    }

    /**
     * Rewrites the given array in place, XORing each character with one of five keys picked by
     * index modulo 5, then interns the result so equal decoded values share one instance.
     */
    private static String decode(char[] chars) {
        char[] chars_ = chars;
        for (int i = 0, len = chars_.length; i < len; ++i) {
            char c = chars_[i];
            switch (i % 5) {
                case 0:
                    c ^= 0x2e;
                    break;
                case 1:
                    c ^= 0xb;
                    break;
                case 2:
                    c ^= 0x8;
                    break;
                case 3:
                    c ^= 0x9;
                    break;
                case 4:
                    c ^= 0x32;
                    break;
            }
            chars_[i] = c;
        }

        return new String(chars_).intern();
    }

}
