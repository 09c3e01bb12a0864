/*
 * Tails one log file on a repeating schedule. Every five seconds, after a first delay of five
 * seconds, run reads the bytes appended since the last complete line and passes each new line to a
 * LogCollector that holds the regex, remembering any read failure. collectResult packages the
 * collector's data with that failure, and stop cancels the schedule and stops the collector.
 */
package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AFastMethodInterceptor;
import com.fenvetra.ee.controller.api.dto.transientoperations.TailLogsOnNodeResult;
import com.fenvetra.ee.util.javaspecific.JavaSpecificHook;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.Scheduler;
import com.fenvetra.ee.util.spi.ScheduledTask;
import com.fenvetra.ee.util.string.StringUtil;
import com.fenvetra.util.org.apache.log4j.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class LogTailer
        implements JavaSpecificHook {
    private static final Logger log = Logger.getLogger(LogTailer.class.getName());

    private String logFileName;
    private LogCollector regexFilter;
    /**
     * Byte offset just past the last complete line consumed; it grows by each line's length plus
     * its newline byte.
     */
    private int readOffset;
    private final Scheduler scheduler;
    private volatile ScheduledTask refreshTask;
    /**
     * Latest read or close failure, kept until collectResult reports and clears it; a later
     * failure overwrites an earlier one.
     */
    private volatile String pendingError;

    public LogTailer(String logFileToStart, String regexToUseInitially, Scheduler scheduler) {
        int bp = LogTailService.counter;
        readOffset = 0;
        logFileName = logFileToStart;
        regexFilter = new LogCollector(regexToUseInitially);
        this.scheduler = scheduler;
        // Scheduling happens in the constructor, so the first read is already pending when the
        // tailer is returned.
        refreshTask = this.scheduler.scheduleRepeating(this, 5L, 5L, AgentTimeUnit.SECONDS);
        if (bp != 0) {
            AFastMethodInterceptor.interceptorFlag =
                    !AFastMethodInterceptor.interceptorFlag;
        }
    }

    /**
     * readOffset is untouched, so lines already consumed are not read again under the new regex.
     */
    public void setRegex(String incomingRegex) {
        regexFilter.setRegex(incomingRegex);
    }

    public TailLogsOnNodeResult collectResult() {
        int bp = LogTailService.counter;
        TailLogsOnNodeResult tlonr = new TailLogsOnNodeResult();
        tlonr.setLogFileName(logFileName);
        tlonr.setLogData(regexFilter.getLogData());

        // The error is copied to a local and then cleared, so each failure appears in at most one
        // result; a null or empty error leaves the message unset.
        String error = pendingError;
        if (!StringUtil.isNullOrEmpty(error)) {
            tlonr.setErrorMessage(error);
        }
        pendingError = null;
        if (AFastMethodInterceptor.interceptorFlag) {
            bp++;
            LogTailService.counter = bp;
        }
        return tlonr;
    }

    public void run() {
        int bp = LogTailService.counter;
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(logFileName, "");
            // Example: a 150-byte file with readOffset 100 gives 50 bytes to read; an unchanged or
            // shorter file gives zero or less, and the run ends.
            int bytesToRead = (int) r.length() - readOffset;
            if (bytesToRead <= 0) {
                return;
            }

            byte[] buffer = new byte[bytesToRead];

            r.seek(readOffset);

            int bytesReadCount = r.read(buffer, 0, bytesToRead);

            if (bytesReadCount <= 0) {
                return;
            }

            // Only complete lines are consumed; a trailing partial line is read again on the next run.
            for (int lineStart = 0; lineStart < bytesReadCount; ) {
                int newlineInd = lineStart;
                while (newlineInd < bytesReadCount && buffer[newlineInd] != '\n') {
                    ++newlineInd;
                    if (bp != 0) {
                        break;
                    }
                }
                if (newlineInd == bytesReadCount && bp == 0) {
                    break;
                }
                // Decoded with the platform default charset, and the newline is excluded, so a
                // carriage return before it stays in the line.
                String line =
                        new String(buffer, lineStart, newlineInd - lineStart, Charset
                                .defaultCharset().name());
                regexFilter.addLine(line);
                // Example: for the bytes ab, newline, cd, the line is ab, readOffset grows by 3
                // and lineStart becomes 3; no newline follows cd, so the loop stops there.
                readOffset += newlineInd - lineStart + 1;
                lineStart = newlineInd + 1;
                if (bp != 0) {
                    break;
                }
            }
        } catch (Exception e) {
            // The failure is logged with the file name and kept as pendingError; readOffset stays
            // where the last complete line left it.
            String message =
                    strings[3] + e.getMessage()
                            + strings[0] + " " + logFileName;

            log.warn(message, e);
            pendingError = message;
        } finally {
            // The file is reopened on every run and closed here whatever happened above.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    String message =
                            strings[3]
                                    + e.getMessage()
                                    + strings[1]
                                    + strings[2];

                    log.warn(message, e);
                    pendingError = message;
                }
            }
        }
    }

    public void stop() {
        // cancel(true) may interrupt a run that is in progress; the collector is stopped after the
        // schedule is cancelled.
        refreshTask.cancel(true);
        regexFilter.stop();
    }

    private static final String[] strings;

    static {
        strings = new String[4];
        char[] cs =
                "".toCharArray();
        strings[0] = xorDecode(cs);
        char[] cs2 =
                "".toCharArray();
        strings[1] = xorDecode(cs2);
        char[] cs3 =
                "".toCharArray();
        strings[2] = xorDecode(cs3);
        char[] cs4 =
                "".toCharArray();
        strings[3] = xorDecode(cs4);
    }

    /**
     * Same in-place XOR scheme as the other classes, with its own five keys; input comes straight
     * from toCharArray.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; ++i) {
            int key = 0;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        return (new String(chars)).intern();
    }
}
