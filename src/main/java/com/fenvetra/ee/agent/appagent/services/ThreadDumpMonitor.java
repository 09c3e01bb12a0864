/*
 * Captures full thread dumps through the platform ThreadMXBean and renders them as text.
 * collectThreadDump hands a timestamped snapshot to the parent writer. writeThreads, which
 * overrides the parent's hook, prints a heading and then, for each thread, a header line, its
 * stack frames with the monitors locked at each frame, and its owned synchronizers. Labels come
 * from strings and dumpPrefix, both built at class load. When abortFlag is nonzero, every loop
 * stops after its first element.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpLogWriter;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadDumpSnapshot;
import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDumpMonitor extends ThreadDumpLogWriter
{
    private static final String[] strings;
	private ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
	private static String dumpPrefix;
	/**
	 * Shared static switch. Each write method reads it once on entry, so a change takes effect on
	 * the next call.
	 */
	public static int abortFlag;

	public ThreadDumpMonitor(AgentLogger logger, String name,
			String fName, String header, String footer, String preThread) {
		// preThread is passed third and fName last, so the parameter order differs from the order
		// handed to super. The second constructor does the same and adds overwrite.
		super(logger, name, preThread, header, footer, fName);
	}

	public ThreadDumpMonitor(AgentLogger logger, String name,
			String fName, String header, String footer, String preThread, boolean overwrite) {
		super(logger, name, preThread, header, footer, fName, overwrite);
	}

	@Override
	public void collectThreadDump() {
		// Passing true for both locked monitors and locked synchronizers is what fills
		// getLockedMonitors and getLockedSynchronizers for the writers below. The JVM throws
		// UnsupportedOperationException if it cannot report them.
		final ThreadInfo[] allThreads = this.threadBean.dumpAllThreads(true, true);
		// The timestamp is taken after the dump completes.
		this.addSnapshot(new ThreadDumpSnapshot(System.currentTimeMillis(), allThreads));
	}

	@Override
    protected void writeThreads(final ThreadInfo[] array, final PrintWriter printWriter) {
		final boolean abort = ThreadDumpMonitor.abortFlag != 0;
        printWriter.println();
        printWriter.println(ThreadDumpMonitor.strings[6]);
        printWriter.println();
        for (final ThreadInfo threadInfo : array) {
            this.writeThreadInfo(threadInfo, printWriter);
            this.writeLockedSynchronizers(threadInfo.getLockedSynchronizers(), printWriter);
            if (abort) {
            	// Aborting after the first thread also flips the shared
            	// AFastMethodInterceptor.branchFlag.
            	AFastMethodInterceptor.branchFlag = !AFastMethodInterceptor.branchFlag;
                break;
            }
        }
        printWriter.println();
    }

	private void writeThreadInfo(final ThreadInfo threadInfo, final PrintWriter printWriter) {

        final boolean abort = ThreadDumpMonitor.abortFlag != 0;
        final StringBuilder sb = new StringBuilder();
        this.writeThreadHeader(threadInfo, printWriter);
        final StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        final MonitorInfo[] lockedMonitors = threadInfo.getLockedMonitors();
        // For each frame i, every locked monitor whose getLockedStackDepth equals i is printed
        // right after that frame. A monitor locked at depth 2 appears under frame 2, and one with
        // depth -1 (no frame recorded) is never printed.
        for (int i = 0; i < stackTrace.length; ++i) {
            // One builder is reused and cleared for each line to avoid allocating per frame.
            sb.setLength(0);
            sb.append(ThreadDumpMonitor.dumpPrefix).append(ThreadDumpMonitor.strings[7]).append(stackTrace[i].toString());
            printWriter.println(sb.toString());
            final MonitorInfo[] array = lockedMonitors;
            for (int length = array.length, j = 0; j < length; ++j) {
                final MonitorInfo monitorInfo = array[j];
                if (monitorInfo.getLockedStackDepth() == i) {
                    sb.setLength(0);
                    sb.append(ThreadDumpMonitor.dumpPrefix).append(ThreadDumpMonitor.strings[8]).append(monitorInfo);
                    printWriter.println(sb.toString());
                }
                // With abort set, the inner loop stops after the first monitor and the outer loop
                // after the first frame.
                if (abort) {
                    break;
                }
            }
            if (abort) {
                break;
            }
        }
        printWriter.println();
    }

    private void writeThreadHeader(final ThreadInfo threadInfo, final PrintWriter printWriter) {
        // The base line is the thread name, its id and its state. The lock name, the suspended
        // marker and the native marker are appended only when they apply.
        final StringBuilder sb = new StringBuilder("" + threadInfo.getThreadName() + ""
                + ThreadDumpMonitor.strings[0] + threadInfo.getThreadId() + ThreadDumpMonitor.strings[1] + threadInfo.getThreadState());
        if (threadInfo.getLockName() != null) {
            sb.append(ThreadDumpMonitor.strings[4] + threadInfo.getLockName());
        }
        if (threadInfo.isSuspended()) {
            sb.append(ThreadDumpMonitor.strings[3]);
        }
        if (threadInfo.isInNative()) {
            sb.append(ThreadDumpMonitor.strings[5]);
        }
        printWriter.println(sb.toString());
        // The owner line is printed only when the thread is waiting on a lock held by another
        // thread.
        if (threadInfo.getLockOwnerName() != null) {
            printWriter.println(ThreadDumpMonitor.dumpPrefix + ThreadDumpMonitor.strings[2] + threadInfo.getLockOwnerName()
                    + ThreadDumpMonitor.strings[0] + threadInfo.getLockOwnerId());
        }
    }

	private void writeLockedSynchronizers(final LockInfo[] array, final PrintWriter printWriter) {

		final boolean abort = ThreadDumpMonitor.abortFlag != 0;
		final StringBuilder sb = new StringBuilder();
		// The count line is printed even when the thread owns no synchronizers.
		sb.append(ThreadDumpMonitor.dumpPrefix).append(ThreadDumpMonitor.strings[10]).append(array.length);
		printWriter.println(sb.toString());
		for (final LockInfo lockInfo : array) {
			sb.setLength(0);
			sb.append(ThreadDumpMonitor.dumpPrefix).append(ThreadDumpMonitor.strings[9]).append(lockInfo);
			printWriter.println(sb.toString());
			if (abort) {
				break;
			}
		}
		printWriter.println();
	}

    /** Turns an obfuscated constant into its characters, fixing up single-character values. */
    private static char[] toXorChars(final String xorVal) {
        final char[] chars = xorVal.toCharArray();
        if (chars.length == 1) {
            // A lone character is XORed here and again with the position-0 key in xorDecode.
            chars[0] ^= 0x48;
        }
        return chars;
    }

    /** Decodes an obfuscated constant with a five-byte repeating XOR key. */
    private static String xorDecode(final char[] chars) {
        // The key is chosen first from i % 5 and then applied, changing the array in place.
        final int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 106;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The loop runs as a small state machine. step starts at -1, so the default branch fills
        // values[0] and sets step 0, and cases 0 through 8 then fill indices 1 to 9. Case 9 fills
        // index 10 and leaves the switch, and the break after it ends the loop after exactly
        // eleven passes, one per array slot.
        final String[] values = new String[11];
        int index = 0;
        String s = "";
        int step = -1;

        while (true) {
            final String decoded = xorDecode(toXorChars(s));

            switch (step) {
                case 0: {
                    values[index] = decoded;
                    s = "";
                    step = 1;
                    index = 2;
                    continue;
                }
                case 1: {
                    values[index] = decoded;
                    s = "";
                    step = 2;
                    index = 3;
                    continue;
                }
                case 2: {
                    values[index] = decoded;
                    s = "";
                    step = 3;
                    index = 4;
                    continue;
                }
                case 3: {
                    values[index] = decoded;
                    s = "";
                    step = 4;
                    index = 5;
                    continue;
                }
                case 4: {
                    values[index] = decoded;
                    s = "";
                    step = 5;
                    index = 6;
                    continue;
                }
                case 5: {
                    values[index] = decoded;
                    s = "";
                    step = 6;
                    index = 7;
                    continue;
                }
                case 6: {
                    values[index] = decoded;
                    s = "";
                    step = 7;
                    index = 8;
                    continue;
                }
                case 7: {
                    values[index] = decoded;
                    s = "";
                    step = 8;
                    index = 9;
                    continue;
                }
                case 8: {
                    values[index] = decoded;
                    s = "";
                    step = 9;
                    index = 10;
                    continue;
                }
                case 9: {
                    values[index] = decoded;
                    break;
                }
                default: {
                    values[index] = decoded;
                    s = "";
                    step = 0;
                    index = 1;
                    continue;
                }
            }
            break;
        }
        strings = values;
        // dumpPrefix is assigned after strings, so both are ready before any instance can write.
        dumpPrefix = xorDecode(toXorChars(""));
    }
}
