package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Reads a HotSpot fatal error log (hs_err_pid*.log).
 */
public class HsErrFileReader extends CrashFileReader {

    private static final Pattern PID = Pattern.compile("pid=(\\d+)");
    private static final Pattern VERSION = Pattern.compile("^#\\s*JRE version:\\s*(.+)$");
    private static final Pattern TIME = Pattern.compile("^[Tt]ime:\\s*(.+?)(?:\\s+\\w+\\s+elapsed.*)?$");

    public HsErrFileReader(File file, AgentLogger logger) {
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
