package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Reads a javacore-style dump file, whose tagged lines hold the process id, Java version and dump time.
 */
public class CrashDumpFileReader extends CrashFileReader {

    private static final Pattern PID = Pattern.compile("^1CIPROCESSID\\s+Process ID:\\s*(\\d+)");
    private static final Pattern VERSION = Pattern.compile("^1CIJAVAVERSION\\s+(.+)$");
    private static final Pattern TIME = Pattern.compile("^1TIDATETIME\\s+Date:\\s*(.+)$");

    public CrashDumpFileReader(File file, AgentLogger logger) {
        super(file, logger);
    }

    protected Pattern getProcessIdPattern() {
        return PID;
    }

    protected Pattern getVersionPattern() {
        return VERSION;
    }

    protected Pattern getTimePattern() {
        return TIME;
    }
}
