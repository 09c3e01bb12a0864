/*
 * Accepts a directory entry only when its name begins with the stored prefix, so a directory
 * listing keeps one log family's files.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.io.File;
import java.io.FilenameFilter;

class LogFileNameFilter implements FilenameFilter {

    private String prefix;

    LogFileNameFilter(String prefix) {
        this.prefix = prefix;
    }

    public boolean accept(File dir, String name) {
        return name.startsWith(this.prefix);
    }
}
