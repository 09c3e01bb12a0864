/*
 * Finds the newest file of a named log and reads its tail. The constructors only store settings,
 * so initialize must run before readContent. initialize maps the name through LogNameMapper, lists
 * the configured logs directory with LogFileNameFilter, takes the greatest matching name and opens
 * a FileTailReader on that path. If any of those steps throws, the exception is only logged and no
 * reader is created.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import com.fenvetra.ee.agent.appagent.kernel.spi.ServiceContext;
import com.fenvetra.ee.util.FileTailReader;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.File;
import java.io.IOException;

public class LogFileReader {

    private String logName;
    private long maxAgeMs;

    /**
     * Passed unchanged to FileTailReader; the single-argument constructor leaves it null.
     */
    private String pattern;

    private int bufferSize;
    private int maxFileSize;

    /**
     * Created only by a successful initialize call; readContent depends on it.
     */
    private FileTailReader logReader;

    private static final Logger LOGGER = Logger.getLogger(decodeToString(toCharsAdjusted("")));
    private static final long CHECK_INTERVAL_MS = 10000L;
    private static final String DEFAULT_DIRECTORY = null;
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int DEFAULT_MAX_SIZE = 100 * 1024; // 100K

    private static final String[] messages = new String[] { decodeToString(toCharsAdjusted("")),
            decodeToString(toCharsAdjusted("")), decodeToString(toCharsAdjusted("")) };

    /**
     * Only a one-character string is changed here: its character is XORed with 0x24 before
     * decodeToString applies its own position-0 key. Longer strings pass through as they are.
     */
    private static char[] toCharsAdjusted(String s) {
        char[] result = s.toCharArray();

        if (result.length == 1) {
            result[0] ^= 0x24;
        }

        return result;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, so the keys repeat
     * every five characters; for example, index 7 gives 7 % 5 = 2 and key 0x2d. The array passed
     * in is changed, and the result is interned.
     */
    private static String decodeToString(char[] encrypted) {
        for (int i = 0, il = encrypted.length; i < il; i++) {
            int modulo = i % 5;

            int key = 0;
            switch (modulo) {
            case 0:
                key = 0x54;
                break;
            case 1:
                key = 0x15;
                break;
            case 2:
                key = 0x2d;
                break;
            case 3:
                key = 0x50;
                break;
            case 4:
                key = 0x24;
                break;
            }

            encrypted[i] ^= key;
        }
        return new String(encrypted).intern();
    }

    /**
     * Passes CHECK_INTERVAL_MS as the max age, a null pattern, a 1024-character buffer and a 100K
     * maximum size.
     */
    public LogFileReader(String logName) {
        this(logName, CHECK_INTERVAL_MS, DEFAULT_DIRECTORY, DEFAULT_BUFFER_SIZE, DEFAULT_MAX_SIZE);
    }

    public LogFileReader(String logName, long maxAge, String pattern, int bufferSize, int maxFileSize) {
        this.logName = logName;
        this.maxAgeMs = maxAge;
        this.pattern = pattern;
        this.bufferSize = bufferSize;
        this.maxFileSize = maxFileSize;
    }

    /**
     * Catches every Exception, including the two thrown by findLatestLog, so a missing directory
     * or file never reaches the caller.
     */
    public void initialize(ServiceContext context) {
        try {
            String fullLogfileName = findLatestLog(context, this.logName);
            logReader = new FileTailReader(fullLogfileName, this.pattern, this.bufferSize, this.maxFileSize);
        } catch (Exception e) {
            LOGGER.error(messages[0], e);
        }
    }

    /**
     * Returns the content of one FileTailReader.read call and passes any IOException on to the
     * caller.
     */
    public String readContent() throws IOException {

        String logContent = logReader.read().getContent();

        return logContent;
    }

    /**
     * "Latest" means the greatest name by String.compareTo. Of "app.log.1" and "app.log.2" it
     * picks "app.log.2", but "app.log.10" sorts below "app.log.9". A non-directory path throws
     * IllegalStateException, and a directory with no matching file throws
     * IllegalArgumentException.
     */
    private String findLatestLog(ServiceContext context, String logName) throws IllegalStateException {
        String logsDir = context.getConfiguration().getLogsDir();
        String resolvedName = LogNameMapper.mapName(logName);
        String logFullpath = null;

        File logDir = new File(logsDir);
        LogFileNameFilter logFileFilter = new LogFileNameFilter(resolvedName);
        if (logDir.isDirectory()) {
            String latestFileName;
            String[] logFiles = logDir.list(logFileFilter);
            // File.list returns null when the directory cannot be read, and that case is handled
            // the same way as an empty match.
            if (logFiles != null && logFiles.length > 0) {
                // find the latest one
                latestFileName = logFiles[0];
                for (int i = 1; i < logFiles.length; i++) {
                    if (logFiles[i].compareTo(latestFileName) > 0) {
                        latestFileName = logFiles[i];
                    }
                }

                logFullpath = logsDir + File.separator + latestFileName;
            } else {
                throw new IllegalArgumentException(messages[2]);
            }
        } else {
            throw new IllegalStateException(messages[1]);
        }
        return logFullpath;
    }

}
