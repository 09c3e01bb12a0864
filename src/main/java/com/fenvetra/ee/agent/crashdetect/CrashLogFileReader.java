package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Reads a plain crash log written into the configured crash directory.
 */
public class CrashLogFileReader extends CrashFileReader {

    private static final Pattern PID = Pattern.compile("(?i)\\bpid\\s*[=:]?\\s*(\\d+)");
    private static final Pattern VERSION = Pattern.compile("(?i)java\\.?\\s*version\\s*[=:]\\s*(\\S+)");

    public CrashLogFileReader(File file, AgentLogger logger) {
        super(file, logger);
    }

    protected Pattern getProcessIdPattern() {
        return PID;
    }

    protected Pattern getVersionPattern() {
        return VERSION;
    }

    protected Pattern getTimePattern() {
        return null;
    }
}
