package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectMemoryMonitor;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers the object memory monitor's event messages and posts them together at each flush.
 */
public class EventBuffer {

    private final Logger logger;
    private final ObjectMemoryMonitor owner;
    private final List<String> messages = new ArrayList<String>();
    private volatile boolean active;

    public EventBuffer(Logger logger, ObjectMemoryMonitor owner) {
        this.logger = logger;
        this.owner = owner;
    }

    public void start(int flushInterval) {
        active = true;
    }

    public void add(String message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    public void flush() {
        String text;
        synchronized (messages) {
            if (messages.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (String message : messages) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(message);
            }
            messages.clear();
            text = sb.toString();
        }
        logger.debug(text);
        owner.postEvent(text);
    }

    public void finish(String line) {
        if (line != null) {
            add(line);
        }
        flush();
        active = false;
    }

    public boolean isIdle() {
        return !active;
    }
}
