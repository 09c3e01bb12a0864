package com.fenvetra.ee.util.javaspecific.scheduler;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

class CommandFileProcessor extends TimerTask {
    public void run() {
        ConcurrentHashMap<?, ?> counters = RunnableProfiler.getCounters();
        if (counters == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : counters.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        System.out.print(sb);
    }
}
