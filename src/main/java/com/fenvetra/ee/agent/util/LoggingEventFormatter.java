/*
 * Renders a log4j logging event as multi-line text: a header line holding the event time, logger
 * name, level and message, joined by constants from a decoded strings table, then one prefixed
 * line for each line of the attached throwable's string form.
 */
package com.fenvetra.ee.agent.util;

import com.fenvetra.util.org.apache.log4j.spi.LoggingEvent;
import com.fenvetra.util.org.apache.log4j.spi.ThrowableInformation;

import java.util.Date;

/**
 * Formats a logging event, including its stack trace, as text.
 */
public class LoggingEventFormatter {

    private LoggingEvent event;

    /**
     * Formatting is deferred: the event is only read when toString runs, and again on each call.
     */
    LoggingEventFormatter(LoggingEvent event) {
        this.event = event;
    }

    @Override
    public String toString() {
        StringBuilder errorMsgBuilder = new StringBuilder();
        // The millisecond timestamp is printed through Date.toString, which uses the JVM's default
        // time zone.
        errorMsgBuilder.append(new Date(event.getTimeStamp()).toString());
        errorMsgBuilder.append(strings[3]).append(event.getLoggerName()).append(
                strings[1]);
        errorMsgBuilder.append(event.getLevel().toString()).append(strings[0]);
        // StringBuilder.append(Object) writes a null message as "null", so the header line is
        // always terminated.
        errorMsgBuilder.append(event.getMessage()).append("\n"); //$NON-NLS-1$
        //now adding the exception to the log
        ThrowableInformation throwableInformation = event
                .getThrowableInformation();
        // Events without a throwable, or whose string form is null, end after the header line.
        if (throwableInformation != null) {
            String[] s = throwableInformation.getThrowableStrRep();
            if (s != null) {
                for (String ts : s) {
                    errorMsgBuilder.append(strings[2]).append(ts).append("\n"); //$NON-NLS-1$
                }
            }
        }
        return errorMsgBuilder.toString();
    }

    private static final String[] strings = {
        LoggingEventFormatter.decodeString(""),
        LoggingEventFormatter.decodeString(""),
        LoggingEventFormatter.decodeString(""),
        LoggingEventFormatter.decodeString(""),
    };

    /** XOR-decodes an obfuscated string constant. */
    private static String decodeString(String encoded) {
        // Keys cycle by index mod 5 through 46, 13, 111, 62, 78, so index 5 reuses 46; the decoded
        // string is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
