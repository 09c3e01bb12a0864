package com.fenvetra.ee.agent.appagent.services;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Keeps the tailed log lines that match the current regular expression until they are collected.
 */
class LogCollector {

    static final int MAX_LINES = 1000;

    private final List<String> lines = new ArrayList<String>();
    private volatile Pattern pattern;
    private volatile boolean stopped;

    LogCollector(String regex) {
        setRegex(regex);
    }

    void setRegex(String regex) {
        if (regex == null || regex.length() == 0) {
            pattern = null;
            return;
        }
        try {
            pattern = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            pattern = Pattern.compile(Pattern.quote(regex));
        }
    }

    void addLine(String line) {
        if (stopped) {
            return;
        }
        Pattern p = pattern;
        if (p != null && !p.matcher(line).find()) {
            return;
        }
        synchronized (lines) {
            if (lines.size() >= MAX_LINES) {
                lines.remove(0);
            }
            lines.add(line);
        }
    }

    String[] getLogData() {
        synchronized (lines) {
            String[] data = lines.toArray(new String[lines.size()]);
            lines.clear();
            return data;
        }
    }

    void stop() {
        stopped = true;
        synchronized (lines) {
            lines.clear();
        }
    }
}
