package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitorService;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches one request thread: if the request is still running after the
 * stall threshold, the thread's stack is logged and written to a stall dump
 * in the agent log directory.
 */
public class StallWatchdog {
    private static final Timer timer = new Timer("AgentStallWatchdog", true);
    private static volatile String logDirectory;

    private final Thread thread;
    private final String description;
    private final Logger logger;
    private volatile TimerTask task;

    public StallWatchdog(Thread thread, String description, Logger logger) {
        this.thread = thread;
        this.description = description;
        this.logger = logger;
    }

    public static void setLogDirectory(String directory) {
        logDirectory = directory;
    }

    public synchronized void start() {
        if (this.task != null) {
            return;
        }
        TransactionMonitor monitor = TransactionMonitorService.getTransactionMonitor();
        int thresholdSeconds = monitor != null ? monitor.getSettings().getStallThreshold() : 300;
        if (thresholdSeconds <= 0) {
            return;
        }
        this.task = new TimerTask() {
            @Override
            public void run() {
                reportStall();
            }
        };
        timer.schedule(this.task, thresholdSeconds * 1000L);
    }

    public synchronized void halt() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }

    private void reportStall() {
        StringBuilder dump = new StringBuilder("Request stalled on thread ").append(this.thread.getName())
                .append(": ").append(this.description).append('\n');
        for (StackTraceElement element : this.thread.getStackTrace()) {
            dump.append("\tat ").append(element).append('\n');
        }
        this.logger.warn(dump.toString());
        String directory = logDirectory;
        if (directory == null) {
            return;
        }
        File file = new File(directory, "stall-" + this.thread.getId() + "-" + System.currentTimeMillis() + ".txt");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writer.print(dump);
        } catch (IOException e) {
            this.logger.warn("Cannot write stall dump " + file, e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
