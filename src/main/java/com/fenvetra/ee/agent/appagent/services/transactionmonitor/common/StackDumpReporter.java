/*
 * Writes the current thread's stack trace to a dedicated logger, together with the calls resolved
 * from its frames, and switches itself off after too many dumps. Each dump increments a static
 * counter that all threads share. When the counter exceeds resetThreshold, a disabled flag makes
 * later calls return at once. Loading the class schedules a StackDumpResetTask at a fixed rate,
 * and stop cancels that schedule.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.CallGraph2;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.ee.agent.configuration.AgentConfiguration;
import com.fenvetra.ee.agent.util.StackTraceCapture;
import com.fenvetra.ee.util.EnumUtils;
import com.fenvetra.ee.util.StackTraceMarker;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.lang.instrument.Instrumentation;
import java.util.Collection;

public class StackDumpReporter {

    private static final Logger logStackTrace;

    /**
     * These public labels are built in the static block by the same XOR routine as the log
     * messages.
     */
    public static final String labelB;
    public static final String labelC;
    public static final String labelD;

    /**
     * The 21st counted dump is the one that trips the limit, because the check is a strict
     * greater-than.
     */
    public static final int resetThreshold = 20;
    public static final int periodMillis = 60000;

    private static volatile int callCount = 0;
    private static volatile boolean disabled = false;

    private static ScheduledTask scheduler;

    private static final String[] messages;

    static {
        String[] decoded = new String[6];
        labelD = xorDecode(toXorChars(""));
        labelB = xorDecode(toXorChars(""));
        labelC = xorDecode(toXorChars(""));
        decoded[0] = xorDecode(toXorChars(""));
        decoded[1] = xorDecode(toXorChars(""));
        decoded[2] = xorDecode(toXorChars(""));
        decoded[3] = xorDecode(toXorChars(""));
        decoded[4] = xorDecode(toXorChars(""));
        decoded[5] = xorDecode(toXorChars(""));
        messages = decoded;
        logStackTrace = Logger.getLogger(xorDecode(toXorChars("")));
        // The task is scheduled as soon as the class is first initialised, with an initial delay
        // and period of 60000 ms, which matches periodMillis. The handle is kept so that stop can
        // cancel it.
        scheduler = AgentConfiguration.getInstance().scheduleAtFixedRate(new StackDumpResetTask(null), 60000L, 60000L,
                AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Generate the stack dump with call info
     */
    public static void dumpStackTrace() {
        // singleEvent is read once on entry; when it is true, the loop below looks only at the
        // first resolved call.
        boolean singleEvent = TransactionMonitor.singleEvent;
        if (disabled) {
            return;
        }

        // The call that crosses the threshold still produces its full dump; only later calls are
        // skipped.
        countCall();

        Instrumentation instrumentation = TransactionMonitorService.getTransactionMonitor().getAgentContext()
                .getInstrumentation();
        StackTraceElement[] stackTraceElements = StackTraceCapture.captureStackTrace(new StackTraceMarker());
        Collection<CallInfo> calls = CallGraph2.resolveCalls(instrumentation, stackTraceElements);
        logStackTrace.info(messages[2]);
        // The header line holds the thread description and the formatted frames; the resolved
        // calls are logged on separate lines after it.
        logStackTrace.info("" + messages[5]
                + StackTraceCapture.describeThread(Thread.currentThread())
                + messages[1]
                + StackTraceCapture.formatStackTrace(stackTraceElements) + messages[4]);
        // callNum counts only the calls that are logged, starting at 0, so a call with a null type
        // does not use up a number.
        int callNum = 0;
        for (CallInfo callInfo : calls) {
            // Calls whose type was never set are left out of the output.
            if (callInfo.getCallType() != null) {
                StringBuilder sb = new StringBuilder();
                sb.append(callNum++).append("").append("\t").append(
                        EnumUtils.nameOf(callInfo.getCallType(), callInfo.getCallType())).append("\t").append(
                        callInfo.getClassName()).append("\t").append("" +
                        "\t").append(callInfo.getMethodName());
                logStackTrace.info(sb.toString());
            }
            if (singleEvent) {
                break;
            }
        }
        logStackTrace.info(messages[0] + StackTraceCapture.describeThread(Thread.currentThread()));
        logStackTrace.info(messages[3]);
    }

    // Disables further dumps once the call count passes the threshold.
    private static void countCall() {
        // Example: calls 1 to 20 leave disabled false. Call 21 makes callCount 21, which is
        // greater than 20, so it sets disabled and resets the counter to 0. Counting starts over
        // from zero if dumps are enabled again.
        callCount++;
        if (callCount > resetThreshold) {
            disabled = true;
            callCount = 0;
        }
    }

    /**
     * Dumps are disabled only when a scheduler exists; if it is null, stop changes nothing.
     */
    public static void stop() {
        if (scheduler != null) {
            scheduler.cancel(false);
            disabled = true;
        }
    }

    /**
     * The parameter shadows the field, so the method returns the value it was given.
     */
    static boolean setDisabled(boolean disabled) {
        StackDumpReporter.disabled = disabled;
        return disabled;
    }

    /**
     * An input of exactly one char gets an extra XOR with 'X' before xorDecode. Longer inputs pass
     * through unchanged.
     */
    private static char[] toXorChars(String input) {
        char[] buf = input.toCharArray();
        if (buf.length == 1) {
            buf[0] ^= 'X';
        }
        return buf;
    }

    /**
     * Changes the array in place, XORing each char with keys that cycle every five positions: 100,
     * ':', 'C', '`', 'X'.
     */
    private static String xorDecode(char[] buf) {
        int bufLen = buf.length;
        for (int i = 0; bufLen > i; i++) {
            int xorChar;
            switch (i % 5) {
                case 0: {
                    xorChar = 100;
                    break;
                }
                case 1: {
                    xorChar = ':';
                    break;
                }
                case 2: {
                    xorChar = 'C';
                    break;
                }
                case 3: {
                    xorChar = '`';
                    break;
                }
                default: {
                    xorChar = 'X';
                    break;
                }
            }
            buf[i] = (char) (buf[i] ^ xorChar);
        }
        return new String(buf).intern();
    }
}
