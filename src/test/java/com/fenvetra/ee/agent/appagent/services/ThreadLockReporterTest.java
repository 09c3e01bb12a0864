package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.ThreadEntry;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ThreadLockReporterTest {

    @Test
    void blockedThreadNamesItsRecordedOwnerAndAThreadNotWaitingIsStillListed() throws Exception {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        Object lock = new Object();
        Thread blocked = new Thread(() -> {
            synchronized (lock) {
            }
        }, "blocked-on-lock");
        ThreadLockReporter reporter = new ThreadLockReporter();
        synchronized (lock) {
            blocked.start();
            while (blocked.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            reporter.addThreadInfo(new ThreadEntry(threads.getThreadInfo(blocked.getId())));
            reporter.addThreadInfo(new ThreadEntry(threads.getThreadInfo(Thread.currentThread().getId())));
        }
        blocked.join();
        String owner = Thread.currentThread().getName();

        StringWriter out = new StringWriter();
        reporter.printLockInfo(new PrintWriter(out));

        assertTrue(out.toString().contains(" " + owner), out.toString());
        assertTrue(out.toString().contains(System.lineSeparator() + owner + System.lineSeparator()), out.toString());
    }
}
