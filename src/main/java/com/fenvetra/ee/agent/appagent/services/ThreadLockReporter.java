/*
 * Collects thread entries keyed by thread id and prints, for each one, its name, the lock it waits
 * on and, when that lock's owner was also added, the owner's name. The LinkedHashMap keeps print
 * order equal to insertion order. Callers add entries, call printLockInfo and clear between dumps.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadEntry;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThreadLockReporter {
    private Map<Long, ThreadEntry> threadsById;

    public ThreadLockReporter() {
        threadsById = new LinkedHashMap<Long, ThreadEntry>();
    }

    public void addThreadInfo(ThreadEntry tel) {
        // Keyed by thread id, so a later entry for the same thread replaces the earlier one but
        // keeps its original position.
        threadsById.put(tel.getThreadInfo().getThreadId(), tel);
    }

    public void clear() {
        threadsById.clear();
    }

    public void printLockInfo(PrintWriter writer) {
        // A nonzero ThreadDumpMonitor.abortFlag limits the loop below to the first entry.
        int count = ThreadDumpMonitor.abortFlag;
        writer.println();
        writer.println(labels[3]);
        writer.print(labels[2]);

        for (Map.Entry<Long, ThreadEntry> entry : threadsById.entrySet()) {
            ThreadEntry tel = entry.getValue();

            writer.println();

            writer.append("" ).append(tel.getThreadInfo().getThreadName()).append(labels[4]).println();
            final String waitingOn = labels[0];
            if (tel.getThreadInfo().getLockInfo() != null) {
                writer.print(labels[1] + tel.getThreadInfo().getLockInfo());
            }

            // The owner lookup only finds threads added to this reporter; if the owner has no
            // entry, no owner line is printed.
            ThreadEntry lockingThread = threadsById.get(tel.getThreadInfo().getLockOwnerId());
            if (lockingThread != null) {
                writer.print(waitingOn + " " + lockingThread.getThreadInfo().getThreadName());
            }
            if (count != 0)
                break;
        }
        
        writer.println();
        writer.println();

        // When the interceptor is enabled the flag grows after each print, for example from 0,
        // where all entries print, to 1, where later calls print one entry.
        if (AFastMethodInterceptor.enabled) {
            count++;
            ThreadDumpMonitor.abortFlag = count;
        }
    }

    /**
     * Filled by the static block below before any instance can print.
     */
    private static final String[] labels = new String[5];

    static {
        labels[0] = new String(decodeXor("".toCharArray())).intern();
        labels[1] = new String(decodeXor("".toCharArray())).intern();
        labels[2] = new String(decodeXor("".toCharArray())).intern();
        labels[3] = new String(decodeXor("".toCharArray())).intern();
        labels[4] = new String(decodeXor("".toCharArray())).intern();
    }

    /**
     * Changes the array in place, XORing each char with a key picked by index mod 5, and returns
     * it.
     */
    private static char[] decodeXor(char[] cstr) {
        char[] cstr1 = cstr;
        int len = cstr1.length;

        for (int i = 0; i < len; ++i) {
            cstr1[i] = (char)(cstr1[i] ^ ((i % 5 == 0) ? 120 : (i % 5 == 1) ? 58 : (i % 5 == 2) ? 34 : (i % 5 == 3) ? 122 : 64));
        }

        return cstr1;
    }
}
