package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * Deletes the oldest files of the agent's log directory beyond the newest {@link #threshold} ones; files written
 * in the last hour are kept.
 */
public class CleanupTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(CleanupTask.class.getName());
    static final long ACTIVE_MILLIS = 3600000L;

    public static volatile int threshold = 20;

    private final IKernel kernel;

    public CleanupTask(IKernel kernel, Map<String, String> settings) {
        this.kernel = kernel;
    }

    public void run() {
        String logsDir = kernel.getLogsDir();
        File[] files = logsDir == null ? null : new File(logsDir).listFiles();
        if (files == null || files.length <= threshold) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long activeSince = System.currentTimeMillis() - ACTIVE_MILLIS;
        int kept = 0;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            if (kept < threshold || file.lastModified() >= activeSince) {
                kept++;
            } else if (!file.delete()) {
                LOG.warn("Could not delete old log file " + file);
            }
        }
    }
}
