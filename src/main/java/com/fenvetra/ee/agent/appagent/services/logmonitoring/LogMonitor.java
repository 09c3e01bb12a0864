package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the latest messages of a monitored agent log, read through a log file reader.
 */
public class LogMonitor {

    public static volatile int maxMessages = 20;

    private final LogFileReader reader;
    private final List<String> messages = new ArrayList<String>();

    public LogMonitor(LogFileReader reader) {
        this.reader = reader;
    }

    public void update() throws IOException {
        String content = reader.readContent();
        if (content == null || content.length() == 0) {
            return;
        }
        synchronized (messages) {
            for (String line : content.split("\r?\n")) {
                if (line.length() == 0) {
                    continue;
                }
                while (messages.size() >= Math.max(1, maxMessages)) {
                    messages.remove(0);
                }
                messages.add(line);
            }
        }
    }

    public void collect() throws IOException {
        update();
    }
}
