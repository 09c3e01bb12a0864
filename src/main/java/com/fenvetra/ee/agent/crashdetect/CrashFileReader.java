package com.fenvetra.ee.agent.crashdetect;

import com.fenvetra.ee.util.logging.AgentLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the head of a crash file for the id of the crashed process, the Java version and the crash time.
 */
public abstract class CrashFileReader {

    private static final int MAX_LINES = 2000;

    protected final File file;
    protected final AgentLogger logger;
    private boolean read;
    private long processId = -1;
    private String version;
    private long timestamp;

    protected CrashFileReader(File file, AgentLogger logger) {
        this.file = file;
        this.logger = logger;
    }

    protected abstract Pattern getProcessIdPattern();

    protected abstract Pattern getVersionPattern();

    protected abstract Pattern getTimePattern();

    public boolean matchesProcess(long pid) {
        readFile();
        return processId == pid;
    }

    public String getVersion() {
        readFile();
        return version;
    }

    public long getTimestamp() {
        readFile();
        return timestamp > 0 ? timestamp : file.lastModified();
    }

    private synchronized void readFile() {
        if (read) {
            return;
        }
        read = true;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null && count++ < MAX_LINES) {
                if (processId < 0) {
                    String pid = group(getProcessIdPattern(), line);
                    if (pid != null) {
                        processId = Long.parseLong(pid);
                    }
                }
                if (version == null) {
                    version = group(getVersionPattern(), line);
                }
                if (timestamp == 0) {
                    timestamp = parseTime(group(getTimePattern(), line));
                }
                if (processId >= 0 && version != null && timestamp != 0) {
                    break;
                }
            }
        } catch (IOException e) {
            logger.warn("Could not read crash file " + file + ": " + e);
        } catch (NumberFormatException e) {
            logger.warn("Bad process id in crash file " + file + ": " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    private static String group(Pattern pattern, String line) {
        if (pattern == null) {
            return null;
        }
        Matcher m = pattern.matcher(line);
        return m.find() ? m.group(1).trim() : null;
    }

    private static long parseTime(String text) {
        if (text == null) {
            return 0;
        }
        DateFormat[] formats = {
                new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.ENGLISH),
                new SimpleDateFormat("EEE MMM d HH:mm:ss zzz yyyy", Locale.ENGLISH),
                new SimpleDateFormat("yyyy/MM/dd 'at' HH:mm:ss", Locale.ENGLISH)
        };
        for (DateFormat format : formats) {
            try {
                return format.parse(text).getTime();
            } catch (ParseException ignore) {
            }
        }
        return 0;
    }
}
