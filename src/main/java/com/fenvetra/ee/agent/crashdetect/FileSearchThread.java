package com.fenvetra.ee.agent.crashdetect;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Lists the files of a directory with the given names; run in its own thread so that a hung file system can be
 * given up on.
 */
class FileSearchThread extends Thread {

    private final CrashReporter owner;
    private final File dir;
    private final Set<String> fileNames;
    private volatile File[] results;

    FileSearchThread(CrashReporter owner, File dir, String fileName) {
        this(owner, dir, new String[]{fileName});
    }

    FileSearchThread(CrashReporter owner, File dir, String[] fileNames) {
        super("CrashFileSearch-" + dir);
        setDaemon(true);
        this.owner = owner;
        this.dir = dir;
        this.fileNames = new HashSet<String>(Arrays.asList(fileNames));
    }

    @Override
    public void run() {
        try {
            results = dir.listFiles(new FilenameFilter() {
                public boolean accept(File d, String name) {
                    return fileNames.contains(name);
                }
            });
        } catch (SecurityException e) {
            owner.logger.warn("Cannot search " + dir + " for crash files: " + e);
        }
    }

    File[] getResults() {
        return results;
    }
}
