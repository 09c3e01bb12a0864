package com.fenvetra.ee.util;

import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Keeps a set of files under a total size by deleting the oldest ones.
 */
public class ControllerEventNotifier implements FileSizeLimiter {
    public static boolean enabled = true;

    private static final Logger logger = Logger.getLogger(ControllerEventNotifier.class.getName());

    public void limit(File[] files, long maxBytes, String reason) {
        purgeFiles(files, maxBytes, reason);
    }

    public void purgeFiles(File[] files, long maxBytes, String message) {
        purgeFiles(files, maxBytes, message, null);
    }

    public void purgeFiles(File[] files, long maxBytes, String message, DateFormat formatter) {
        if (files == null || files.length == 0) {
            return;
        }
        List<File> sorted = new ArrayList<File>(Arrays.asList(files));
        Collections.sort(sorted, new Comparator<File>() {
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long total = 0L;
        for (File file : sorted) {
            total += file.length();
            if (total > maxBytes && file.isFile()) {
                String when = formatter != null ? formatter.format(new Date(file.lastModified())) : "";
                if (file.delete()) {
                    logger.info(message + when + " " + file.getAbsolutePath());
                } else {
                    logger.warn(message + when + " " + file.getAbsolutePath());
                }
            }
        }
    }
}
